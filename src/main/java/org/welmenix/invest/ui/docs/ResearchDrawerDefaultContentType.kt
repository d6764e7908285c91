package org.welmenix.invest.ui.docs

// Default content type for the drawer's lazy items: every row shares the same type.
internal object ResearchDrawerDefaultContentType : (Any?) -> Nothing? { override fun invoke(item: Any?) = null }
