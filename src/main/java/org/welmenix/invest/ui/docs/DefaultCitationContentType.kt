package org.welmenix.invest.ui.docs

import org.welmenix.invest.data.Citation

// items 的默认 contentType：对每一项都返回 null。
internal object DefaultCitationContentType : (Citation) -> Any? { override fun invoke(item: Citation): Any? = null }
