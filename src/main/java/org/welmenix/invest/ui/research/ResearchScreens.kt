/*
 * Compose screens for the research section: a list of industries with a create dialog, a workbench
 * for one industry that shows a research drawer above a chat, and a general hub with shortcut
 * pills above a chat. Each screen collects a view model's state flow and branches on the Async
 * cases. Loading shows a spinner, Error shows the message and a retry button wired to the model's
 * load, and Success shows the content. The industry workbench keys its view model by industry id,
 * so each industry keeps a separate instance, and it passes the loaded conversation id to both the
 * drawer and the chat.
 */
package org.welmenix.invest.ui.research

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import org.welmenix.invest.R
import org.welmenix.invest.data.Document
import org.welmenix.invest.ui.Async
import org.welmenix.invest.ui.chat.ChatView
import org.welmenix.invest.ui.components.BackButton
import org.welmenix.invest.ui.docs.ResearchDrawer
import org.welmenix.invest.ui.theme.accent
import org.welmenix.invest.ui.theme.bg
import org.welmenix.invest.ui.theme.bgElev
import org.welmenix.invest.ui.theme.danger
import org.welmenix.invest.ui.theme.ink
import org.welmenix.invest.ui.theme.ink3
import org.welmenix.invest.ui.theme.line
import org.welmenix.invest.ui.theme.line2

// MARK: - Industries list

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IndustriesScreen(
    onBack: () -> Unit,
    onOpenIndustry: (id: String, name: String) -> Unit,
    model: IndustriesViewModel = viewModel(),
) {
    // The state is collected with lifecycle awareness, so the screen recomposes on each new Async
    // value and stops collecting while the lifecycle is below STARTED.
    val state by model.state.collectAsStateWithLifecycle()
    // Controls the create dialog composed after the Scaffold. Plain remember keeps it across
    // recompositions but not across configuration changes.
    var showCreate by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("行业") },
                navigationIcon = { BackButton(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bg, titleContentColor = ink),
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showCreate = true }, containerColor = accent, contentColor = bg) {
                Icon(Icons.Filled.Add, "新建行业")
            }
        },
        containerColor = bg,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Copying the delegated state into a local lets the is-checks smart-cast s, so
            // s.message and s.data can be read in each branch.
            when (val s = state) {
                Async.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = accent)
                is Async.Error -> Column(
                    Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(s.message, color = danger, style = MaterialTheme.typography.bodyMedium)
                    // Retry hands control back to the model's load, and the screen redraws from
                    // whatever state it emits next.
                    TextButton(onClick = model::load) { Text("重试", color = accent) }
                }
                is Async.Success -> if (s.data.isEmpty()) {
                    // An empty successful list shows a hint pointing at the + button instead of a
                    // blank area.
                    Text("还没有行业，点 + 新建", Modifier.align(Alignment.Center), color = ink3)
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Keying items by id keeps each row's identity stable when the list
                        // changes. LazyColumn throws if two industries share the same id.
                        items(s.data, key = { it.id }) { ind ->
                            Surface(
                                shape = RoundedCornerShape(10.dp),
                                color = bgElev,
                                border = BorderStroke(1.dp, line),
                                modifier = Modifier.fillMaxWidth().clickable { onOpenIndustry(ind.id, ind.name) },
                            ) {
                                Row(
                                    Modifier.padding(16.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Weight 1f gives the name all width left after the arrow, so
                                    // the arrow stays pinned to the right edge.
                                    Text(
                                        ind.name,
                                        color = ink,
                                        fontWeight = FontWeight.SemiBold,
                                        modifier = Modifier.weight(1f)
                                    )
                                    Text("→", color = ink3)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and exists in composition only while showCreate is
    // true.
    if (showCreate) {
        // This name is remembered inside the if block, so closing the dialog discards it and each
        // reopening starts with an empty field.
        var name by remember { mutableStateOf("") }
        // Confirm is enabled only for a non-blank name; for example, "  " keeps it disabled. The
        // click calls create with an empty completion and closes the dialog at once without
        // waiting, so any new row appears only when the model's state changes.
        AlertDialog(
            onDismissRequest = { showCreate = false },
            confirmButton = {
                TextButton(
                    enabled = name.isNotBlank(),
                    onClick = { model.create(name) {}; showCreate = false },
                ) { Text("创建", color = accent) }
            },
            dismissButton = { TextButton(onClick = { showCreate = false }) { Text("取消", color = ink3) } },
            title = { Text("新建行业") },
            text = {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("行业名称") })
            },
        )
    }
}

// MARK: - Industry workbench

/** Per-industry workbench: a conversation with its own research drawer. */
@Composable
fun IndustryWorkbenchScreen(
    industryId: String, industryName: String, onBack: () -> Unit,
    onOpenDocument: (Document, conversationId: String) -> Unit = { _, _ -> },
) {
    // Keyed by industry id so each industry gets its own view model.
    val model: IndustryWorkbenchViewModel = viewModel(
        key = "industry-$industryId",
        factory = viewModelFactory { initializer { IndustryWorkbenchViewModel(industryId) } },
    )
    // Each emission of the workbench model, a conversation id wrapped in Async, drives the when
    // below.
    val state by model.state.collectAsStateWithLifecycle()
    // Drawer expansion is kept here and flipped by the drawer's onToggle. It survives
    // recomposition but is not tied to the view model.
    var drawerOpen by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        // Header: back button and industry name, drawn in every state so the user can leave even
        // while loading or after an error.
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackButton(onBack)
            // The name is limited to one line so a long industry name cannot push the layout down.
            Text(
                industryName,
                Modifier.padding(start = 10.dp),
                color = ink,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Spacer(Modifier.height(6.dp))

        // The Loading and Error boxes fill the rest of the column, which centres their content
        // below the header.
        when (val s = state) {
            Async.Loading -> Box(Modifier.fillMaxSize()) {
                CircularProgressIndicator(
                    Modifier.align(Alignment.Center),
                    color = accent
                )
            }
            is Async.Error -> Box(Modifier.fillMaxSize()) {
                Column(
                    Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(s.message, color = danger, style = MaterialTheme.typography.bodyMedium)
                    // Retry calls the model's load again for this same industry id.
                    TextButton(onClick = model::load) { Text("重试", color = accent) }
                }
            }
            is Async.Success -> {
                // cid is captured once so the drawer, the report callback and the chat all use the
                // same conversation.
                val cid = s.data.conversationId
                ResearchDrawer(
                    expanded = drawerOpen,
                    onToggle = { drawerOpen = !drawerOpen },
                    conversationId = cid,
                    onOpenReport = { doc -> onOpenDocument(doc, cid) },
                )
                // Weight 1f inside the Column gives the chat all height left after the header and
                // the drawer.
                ChatView(
                    conversationId = cid,
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    title = industryName,
                )
            }
        }
    }
}

// MARK: - General research hub

@Composable
fun GeneralResearchScreen(
    onOpenScreener: () -> Unit,
    onOpenIndustries: () -> Unit,
    onOpenDocuments: (() -> Unit)? = null,
    model: GeneralViewModel = viewModel(),
) {
    // Unlike the other screens, this flow carries only the conversation id; its Success value is
    // passed straight to ChatView.
    val state by model.conversationId.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 10.dp, end = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo has a fixed height, and ContentScale.Fit scales its width to keep the
            // aspect ratio.
            Image(
                painter = painterResource(R.drawable.aya_mark),
                contentDescription = "Aya Invest",
                modifier = Modifier.height(29.dp),
                contentScale = ContentScale.Fit,
            )
            // The weighted spacer takes the free width and pushes both pills to the right end of
            // the row.
            Spacer(Modifier.weight(1f))
            Pill("选股", Icons.Filled.FilterAlt, onOpenScreener)
            Spacer(Modifier.size(8.dp))
            Pill("行业", Icons.Filled.GridView, onOpenIndustries)
        }
        // A hairline divider of 0.5 dp separates the header from the chat.
        Box(Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(line2))

        when (val s = state) {
            Async.Loading -> Box(Modifier.fillMaxSize()) {
                CircularProgressIndicator(
                    Modifier.align(Alignment.Center),
                    color = accent
                )
            }
            is Async.Error -> Box(Modifier.fillMaxSize()) {
                Column(
                    Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(s.message, color = danger, style = MaterialTheme.typography.bodyMedium)
                    // Retry asks the model to load the conversation id again.
                    TextButton(onClick = model::load) { Text("重试", color = accent) }
                }
            }
            is Async.Success -> ChatView(
                conversationId = s.data, Modifier
                    .weight(1f)
                    .fillMaxWidth()
            )
        }
    }
}

/**
 * Rounded, tappable chip with an accent icon and a label. RoundedCornerShape(50) rounds each
 * corner by 50 percent of the size, so both ends are fully round. Clip comes before background and
 * clickable so the fill and the ripple keep the rounded shape. Padding comes after clickable, so
 * the whole padded area responds to taps.
 */
@Composable
private fun Pill(label: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bgElev)
            .border(1.dp, line, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null because the label text beside the icon already names the
        // action.
        Icon(icon, null, tint = accent, modifier = Modifier.size(16.dp))
        Spacer(Modifier.size(5.dp))
        Text(label, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
