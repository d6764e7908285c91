/*
 * Keeps a report-only view of the repository's document stream. The init collector maps every
 * Async emission into state: successful lists are filtered down to documents with isReport set,
 * and Loading and Error are passed on as they are. load never writes state itself, so a refresh
 * only shows up when observeAllDocs emits again.
 */
package org.welmenix.invest.ui.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import org.welmenix.invest.data.DocsRepository
import org.welmenix.invest.data.Document
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.ui.Async

/**
 * 报告列表 VM. 数据 = 全库 docs.filter(isReport), 由 observeAllDocs 的 Async 结果映射而来.
 */
class ReportsViewModel : ViewModel() {
    private val repo = ServiceLocator.docs

    /**
     * Starts as Loading so the UI has a value before the stream's first emission.
     */
    private val _state = MutableStateFlow<Async<List<Document>>>(Async.Loading)
    val state: StateFlow<Async<List<Document>>> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            repo.observeAllDocs().collect { asyncList ->
                _state.value = when (asyncList) {
                    is Async.Success -> Async.Success(
                        asyncList.data.filter { it.isReport }
                    )
                    is Async.Error -> asyncList
                    Async.Loading -> Async.Loading
                }
            }
        }
    }

    /** 刷新全部文档; 失败被忽略, 结果经 observeAllDocs 流回 state. */
    fun load() {
        viewModelScope.launch {
            runCatching { repo.refreshAllDocs() }
        }
    }
}
