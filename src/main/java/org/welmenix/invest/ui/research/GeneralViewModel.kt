/*
 * Republishes the general conversation stream as just its id. The init collector runs for the
 * ViewModel's lifetime and maps every Async emission, unwrapping successful data and passing
 * Loading and Error on unchanged. load only asks the repository to refresh, and new ids reach
 * conversationId through that same collection.
 */
package org.welmenix.invest.ui.research

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import org.welmenix.invest.data.IndustryRepository
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.ui.Async

/**
 * 通用咨询 VM. 订阅 observeGeneralConversation, 会话 id 一到就回填 conversationId.
 */
class GeneralViewModel : ViewModel() {
    private val repo = ServiceLocator.industry

    /**
     * Stays Loading until observeGeneralConversation emits for the first time.
     */
    private val _conversationId = MutableStateFlow<Async<String>>(Async.Loading)
    val conversationId: StateFlow<Async<String>> = _conversationId.asStateFlow()

    init {
        viewModelScope.launch {
            repo.observeGeneralConversation().collect { c ->
                _conversationId.value = when (c) {
                    is Async.Success -> Async.Success(c.data!!)
                    is Async.Error -> c
                    Async.Loading -> Async.Loading
                }
            }
        }
    }

    /** 刷新通用会话; 失败被忽略, 会话 id 经 observeGeneralConversation 流回. */
    fun load() {
        viewModelScope.launch {
            runCatching { repo.refreshGeneral() }
        }
    }
}
