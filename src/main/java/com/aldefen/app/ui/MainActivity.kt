package com.aldefen.app.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.List
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.aldefen.app.R
import com.aldefen.app.core.DiagResult
import com.aldefen.app.core.ExclusionMode
import com.aldefen.app.core.LogsRepository
import com.aldefen.app.core.SpeedPoint
import com.aldefen.app.core.VpnServer
import com.aldefen.app.core.VpnStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// ─── COLOURS ──────────────────────────────────────────────────────────────────

internal val Primary = Color(0xFF34D399)
internal val PrimaryDim = Color(0xFF0F766E)
internal val Secondary = Color(0xFF22C55E)
internal val Warn = Color(0xFFF59E0B)
internal val Danger = Color(0xFFEF4444)
internal val Txt = Color(0xFFF1F5F9)
internal val TxtDim = Color(0xFF94A3B8)
internal val TxtMuted = Color(0xFF64748B)
internal val BgCard = Color(0xFF111827)
internal val Border = Color(0xFF1F2937)
private val Bg = Color(0xFF0B0F14)

/**
 * The single activity: five tabs, VPN consent before a connect, the tile's connect request and
 * the account bind link (`aldefen://bind?token=…`).
 */
class MainActivity : ComponentActivity() {

    private val vm: MainViewModel by viewModels()

    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) vm.connectAfterConsent()
        else vm.connectError.value = "Нет разрешения на VPN-подключение"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { Root(vm, onConnect = ::connectWithConsent, onDisconnect = vm::disconnect) }
        if (savedInstanceState == null) handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        when (intent?.action) {
            ACTION_CONNECT_FROM_TILE -> connectWithConsent()
            Intent.ACTION_VIEW -> intent.data?.getQueryParameter("token")?.let { vm.openBind(it) }
        }
    }

    /** Asks for VPN consent when the system needs it, then connects. */
    private fun connectWithConsent() {
        val consent = VpnService.prepare(this)
        if (consent != null) vpnConsent.launch(consent) else vm.connect()
    }

    companion object {
        const val ACTION_CONNECT_FROM_TILE = "com.aldefen.app.CONNECT_FROM_TILE"
    }
}

// ─── ROOT ─────────────────────────────────────────────────────────────────────

@Composable
internal fun Root(vm: MainViewModel, onConnect: () -> Unit, onDisconnect: () -> Unit) {
    val context = LocalContext.current
    val tab = remember { mutableIntStateOf(0) }
    val updateInfo by vm.updateInfo.collectAsState()
    val updateProgress = vm._updateProgress.collectAsState()
    val updateDone = vm.updateDone.collectAsState()
    val connectError by vm.connectError.collectAsState()
    val diagResults by vm.diagResults.collectAsState()
    val diagRunning by vm.diagRunning.collectAsState()
    val diagProgress by vm._diagProgress.collectAsState()

    MaterialTheme(colorScheme = darkColorScheme(primary = Primary, background = Bg, surface = BgCard)) {
        Surface(Modifier.fillMaxSize(), color = Bg) {
            Column(Modifier.fillMaxSize()) {
                updateInfo?.let { info ->
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = BgCard,
                        border = BorderStroke(1.dp, Border),
                    ) { UpdateCardContent(info, updateProgress, vm, updateDone)() }
                }
                AnimatedContent(
                    targetState = tab.intValue,
                    transitionSpec = TabTransition,
                    modifier = Modifier.weight(1f),
                    label = "tab",
                ) { t -> TabContent(vm, onConnect, onDisconnect)(this, t) }
                TabBar(tab.intValue, TabSelectAction(tab))
            }
        }

        BindDialog(vm, context)

        diagResults?.let { DiagResultsDialog(it, vm::dismissDiagResults) }

        if (diagRunning) {
            Dialog(onDismissRequest = DiagProgressNoDismiss) {
                Surface(shape = RoundedCornerShape(16.dp), color = BgCard, border = BorderStroke(1.dp, Border)) {
                    Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Диагностика", color = Txt, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(12.dp))
                        LinearProgressIndicator(color = Primary, trackColor = Border, modifier = Modifier.width(200.dp))
                        Spacer(Modifier.height(12.dp))
                        Text(diagProgress ?: "…", color = TxtDim, fontSize = 12.sp)
                    }
                }
            }
        }

        connectError?.let { message ->
            AlertDialog(
                onDismissRequest = vm::dismissConnectError,
                confirmButton = { TextButton(onClick = vm::dismissConnectError) { Text("OK") } },
                title = { Text("Подключение не выполнено") },
                text = { Text(message) },
                containerColor = BgCard,
            )
        }
    }
}

@Composable
private fun TabBar(selected: Int, onSelect: (Int) -> Unit) {
    val chart = remember { IcChartBuilder() }
    val tabs: List<Pair<String, ImageVector>> = listOf(
        "VPN" to Icons.Rounded.Shield,
        "Скорость" to chart,
        "Исключения" to Icons.Rounded.Apps,
        "Логи" to Icons.Rounded.List,
        "Инфо" to Icons.Rounded.Info,
    )
    NavigationBar(containerColor = BgCard) {
        tabs.forEachIndexed { i, (label, icon) ->
            NavigationBarItem(
                selected = i == selected,
                onClick = { onSelect(i) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label, fontSize = 10.sp) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Primary, selectedTextColor = Primary,
                    unselectedIconColor = TxtDim, unselectedTextColor = TxtDim, indicatorColor = PrimaryDim.copy(alpha = 0.3f),
                ),
            )
        }
    }
}

@Composable
private fun BindDialog(vm: MainViewModel, context: Context) {
    val token by vm.bindToken.collectAsState()
    if (token == null) return
    val success by vm.bindSuccess.collectAsState()
    val error by vm.bindError.collectAsState()
    val loading by vm.bindLoading.collectAsState()
    val secondsLeft = remember { mutableIntStateOf(5) }
    // After a successful bind the dialog counts down, then opens the site by itself.
    LaunchedEffect(success) {
        if (!success) return@LaunchedEffect
        secondsLeft.intValue = 5
        while (secondsLeft.intValue > 0) {
            delay(1000)
            secondsLeft.intValue--
        }
        OpenSiteAction(context, vm::confirmBind)()
    }
    Dialog(onDismissRequest = if (loading) BindLoadingNoDismiss else vm::closeBind) {
        Surface(shape = RoundedCornerShape(20.dp), color = BgCard, border = BorderStroke(1.dp, Border)) {
            BindDialogContent(success, error, loading, context, vm::confirmBind, secondsLeft, vm::closeBind)
        }
    }
}

// ─── VPN SCREEN ───────────────────────────────────────────────────────────────

@Composable
internal fun VpnScreen(vm: MainViewModel, onConnect: () -> Unit, onDisconnect: () -> Unit) {
    val status by vm.status.collectAsState()
    val protocol by vm.monitor.currentProtocol.collectAsState()
    val server by vm.selectedServer.collectAsState()
    var showPicker by remember { mutableStateOf(false) }
    val connected = status == VpnStatus.CONNECTED
    val welcomeState = remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        delay(2500)
        welcomeState.intValue = 1
    }
    val welcomePair = "Добро пожаловать" to
        if (connected) "Соединение защищено" else "Нажмите кнопку, чтобы подключиться"

    Box(Modifier.fillMaxSize()) {
        AmbientOrbs(connected)
        Column(
            Modifier.fillMaxSize().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable { showPicker = true },
                shape = RoundedCornerShape(14.dp),
                color = BgCard.copy(alpha = 0.85f),
                border = BorderStroke(1.dp, Border),
            ) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(server.displayFlag, fontSize = 22.sp)
                    HSpacer(12)
                    Column(Modifier.weight(1f)) {
                        Text(server.name, color = Txt, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(server.description.ifEmpty { server.countryCode }, color = TxtDim, fontSize = 11.sp)
                    }
                    Icon(Icons.Rounded.ExpandMore, contentDescription = "Выбрать сервер", tint = TxtDim)
                }
            }
            Spacer(Modifier.weight(1f))
            AnimatedContent(welcomeState.intValue, transitionSpec = WelcomeTransitionSpec, label = "welcome") { s ->
                WelcomeTextContent(welcomePair)(this, s)
            }
            Spacer(Modifier.height(28.dp))
            BigButton(status, onClick = if (connected) onDisconnect else onConnect)
            Spacer(Modifier.height(24.dp))
            AnimatedContent(
                targetState = status,
                transitionSpec = {
                    (slideInVertically(initialOffsetY = VpnScreenOffset18) + fadeIn()) togetherWith
                        (slideOutVertically(targetOffsetY = VpnScreenOffsetMinus18) + fadeOut())
                },
                label = "status",
            ) { s ->
                Text(statusText(s), color = statusColor(s), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            AnimatedVisibility(
                visible = connected && protocol.isNotEmpty(),
                enter = slideInVertically(initialOffsetY = VpnScreenOffset30) + fadeIn(),
                exit = slideOutVertically(targetOffsetY = VpnScreenOffsetMinus30) + fadeOut(),
            ) {
                Text("Протокол: $protocol", color = TxtDim, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
            Spacer(Modifier.weight(1f))
        }
    }
    if (showPicker) ServerPickerDialog(vm, onDismiss = { showPicker = false })
}

private fun statusText(s: VpnStatus) = when (s) {
    VpnStatus.DISCONNECTED -> "Отключено"
    VpnStatus.CONNECTING -> "Подключение..."
    VpnStatus.CONNECTED -> "Подключено"
    VpnStatus.ERROR -> "Ошибка подключения"
}

private fun statusColor(s: VpnStatus) = when (s) {
    VpnStatus.CONNECTED -> Primary
    VpnStatus.CONNECTING -> Warn
    VpnStatus.ERROR -> Danger
    VpnStatus.DISCONNECTED -> TxtDim
}

@Composable
private fun BigButton(status: VpnStatus, onClick: () -> Unit) {
    val connected = status == VpnStatus.CONNECTED
    val spin by rememberInfiniteTransition(label = "spin").animateFloat(
        0f, 360f, infiniteRepeatable(tween(1400, easing = LinearEasing)), label = "arc",
    )
    val tint by animateColorAsState(if (connected) Primary else TxtDim, tween(400), label = "btn")
    Box(Modifier.size(190.dp), contentAlignment = Alignment.Center) {
        // The arcs turn only while connecting.
        Canvas(Modifier.fillMaxSize().rotate(if (status == VpnStatus.CONNECTING) spin else 0f), onDraw = BigButtonCanvas)
        Box(
            Modifier.size(160.dp).clip(CircleShape)
                .background(tint.copy(alpha = 0.12f))
                .border(2.dp, tint.copy(alpha = 0.6f), CircleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Rounded.PowerSettingsNew, contentDescription = null, tint = tint, modifier = Modifier.size(48.dp))
                Text(
                    when (status) {
                        VpnStatus.CONNECTED -> "ОТКЛЮЧИТЬ"
                        VpnStatus.CONNECTING -> "ПОДКЛЮЧЕНИЕ"
                        else -> "ПОДКЛЮЧИТЬ"
                    },
                    color = tint, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

// ─── AMBIENT ORBS ─────────────────────────────────────────────────────────────

/** The web drawn behind the VPN screen, in fractions of the canvas. */
internal val webLines = listOf(
    WebLine(0.10f, 0.22f, 0.38f, 0.34f, Primary, 0.0f),
    WebLine(0.38f, 0.34f, 0.72f, 0.18f, Secondary, 0.2f),
    WebLine(0.72f, 0.18f, 0.90f, 0.46f, Primary, 0.4f),
    WebLine(0.14f, 0.70f, 0.44f, 0.84f, PrimaryDim, 0.6f),
    WebLine(0.44f, 0.84f, 0.86f, 0.74f, Secondary, 0.8f),
    WebLine(0.38f, 0.34f, 0.44f, 0.84f, Primary, 0.5f),
)

private val stars = listOf(
    Star(-0.8f, -0.9f, "🔒", 46, 18, Primary, 5200, 0.0f),
    Star(0.8f, -0.7f, "🌐", 40, 16, Secondary, 6100, 0.3f),
    Star(-0.75f, 0.8f, null, 26, 0, PrimaryDim, 4700, 0.6f),
    Star(0.7f, 0.9f, "⚡", 34, 14, Warn, 5600, 0.15f),
)

@Composable
private fun AmbientOrbs(connected: Boolean) {
    val transition = rememberInfiniteTransition(label = "orbs")
    val warp = animateFloatAsState(if (connected) 1f else 0.35f, tween(1200), label = "warp")
    val webPhases = webLines.map { line ->
        transition.animateFloat(
            0f, 1f,
            infiniteRepeatable(keyframes(AmbientOrbsWebPhaseKeyframes), initialStartOffset = StartOffset((line.phaseOff * 4000).toInt())),
            label = "web",
        ).value
    }
    Box(Modifier.fillMaxSize()) {
        Canvas(Modifier.fillMaxSize(), onDraw = AmbientOrbsWebDraw(webPhases, warp))
        stars.forEach { StarOrb(it, transition) }
    }
}

@Composable
private fun BoxScope.StarOrb(star: Star, transition: InfiniteTransition) {
    val phase by transition.animateFloat(
        0f, 1f,
        infiniteRepeatable(
            tween(star.idlePeriod, easing = LinearEasing), RepeatMode.Reverse,
            StartOffset((star.phaseOffset * star.idlePeriod).toInt()),
        ),
        label = "star",
    )
    val reach = 130f + 14f * phase
    Box(
        Modifier.align(Alignment.Center)
            .offset((star.dirX * reach).dp, (star.dirY * reach * 1.6f).dp)
            .size(star.orbSize.dp).clip(CircleShape)
            .background(star.color.copy(alpha = 0.10f + 0.08f * phase)),
        contentAlignment = Alignment.Center,
    ) {
        star.glyph?.let { Text(it, fontSize = star.sp.sp) }
    }
}

// ─── SERVER PICKER ────────────────────────────────────────────────────────────

@Composable
private fun ServerPickerDialog(vm: MainViewModel, onDismiss: () -> Unit) {
    val servers by vm.servers.collectAsState()
    val selected by vm.selectedServer.collectAsState()
    val pings by vm.pings.collectAsState()
    val isTesting by vm.isTestingPings.collectAsState()
    val refreshing by vm.isRefreshingServers.collectAsState()
    val rot = rememberInfiniteTransition(label = "refresh").animateFloat(
        0f, 360f, infiniteRepeatable(tween(900, easing = LinearEasing)), label = "rot",
    )
    LaunchedEffect(Unit) { vm.refreshServers() }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = BgCard, border = BorderStroke(1.dp, Border)) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Выбор сервера", color = Txt, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = vm::refreshServers, enabled = !refreshing && !isTesting) {
                        RefreshIconContent(isTesting || refreshing, rot)()
                    }
                }
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    items(servers, key = { it.id }) { server ->
                        ServerRow(
                            server = server,
                            selected = server.id == selected.id,
                            ping = if (server.id in pings) pings[server.id] ?: -1L else null,
                            onClick = ServerSelectAction({ vm.selectServer(it); onDismiss() }, server),
                        )
                    }
                }
            }
        }
    }
}

/** [ping]: null while not measured, -1 when the server did not answer. */
@Composable
private fun ServerRow(server: VpnServer, selected: Boolean, ping: Long?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(if (selected) Primary.copy(alpha = 0.08f) else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(server.displayFlag, fontSize = 20.sp)
        HSpacer(10)
        Column(Modifier.weight(1f)) {
            Text(server.name, color = Txt, fontSize = 14.sp)
            val plan = if (server.requiredPlanId != "trial") " · ${server.requiredPlanId.replaceFirstChar { it.uppercase() }}" else ""
            Text(server.description + plan, color = TxtDim, fontSize = 11.sp)
        }
        Text(
            when {
                ping == null -> "—"
                ping < 0 -> "недоступен"
                else -> "$ping мс"
            },
            color = when {
                ping == null -> TxtMuted
                ping < 0 -> Danger
                ping < 100 -> Secondary
                ping < 250 -> Warn
                else -> Danger
            },
            fontSize = 12.sp, fontFamily = FontFamily.Monospace,
        )
        if (selected) {
            HSpacer(6)
            Icon(Icons.Rounded.Check, contentDescription = "Выбран", tint = Primary, modifier = Modifier.size(16.dp))
        }
    }
}

// ─── SPEED SCREEN ─────────────────────────────────────────────────────────────

@Composable
internal fun SpeedScreen(vm: MainViewModel) {
    val stats by vm.monitor.speedStats.collectAsState()
    val history by vm.monitor.speedHistory.collectAsState()
    val ping by vm.monitor.ping.collectAsState()
    val seconds by vm.monitor.connectedSeconds.collectAsState()
    val status by vm.status.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Скорость", color = Txt, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (status != VpnStatus.CONNECTED) Text("VPN не подключён", color = TxtDim, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatCol("Загрузка", stats.downSpeed, StatColFmtSpeedShort, Primary, Modifier.weight(1f))
            StatCol("Отдача", stats.upSpeed, StatColFmtSpeedShort, Secondary, Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatCol("Получено", stats.downTotal, StatColFmtBytes, Txt, Modifier.weight(1f))
            StatCol("Отправлено", stats.upTotal, StatColFmtBytes, Txt, Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatCol("Пинг", ping, { if (it > 0) "$it мс" else "—" }, Warn, Modifier.weight(1f))
            StatCol("Время", seconds, { "%02d:%02d:%02d".format(it / 3600, it / 60 % 60, it % 60) }, Txt, Modifier.weight(1f))
        }
        Spacer(Modifier.height(16.dp))
        SpeedChart(history)
    }
}

@Composable
private fun StatCol(label: String, value: Long, fmt: (Long) -> String, color: Color, modifier: Modifier) {
    Surface(modifier, shape = RoundedCornerShape(12.dp), color = BgCard, border = BorderStroke(1.dp, Border)) {
        Column(Modifier.padding(12.dp)) {
            Text(fmt(value), color = color, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Text(label, color = TxtDim, fontSize = 11.sp)
        }
    }
}

/** Down (Primary) and up (Secondary) speed over the last 40 samples, scaled to the peak. */
@Composable
private fun SpeedChart(history: List<SpeedPoint>) {
    Surface(shape = RoundedCornerShape(12.dp), color = BgCard, border = BorderStroke(1.dp, Border)) {
        Canvas(
            Modifier.fillMaxWidth().height(160.dp).padding(12.dp)
                .semantics { contentDescription = "График скорости: ${history.size} точек" },
        ) {
            val peak = (history.maxOfOrNull { maxOf(it.down, it.up) } ?: 0L).coerceAtLeast(1L).toFloat()
            val step = size.width / 39f
            fun line(values: List<Long>, color: Color) {
                values.zipWithNext().forEachIndexed { i, (a, b) ->
                    drawLine(
                        color,
                        Offset(i * step, size.height * (1 - a / peak)),
                        Offset((i + 1) * step, size.height * (1 - b / peak)),
                        strokeWidth = 3f,
                    )
                }
            }
            line(history.map { it.down }, Primary)
            line(history.map { it.up }, Secondary)
        }
    }
}

// ─── EXCLUSIONS SCREEN ────────────────────────────────────────────────────────

internal data class AppItem(
    val packageName: String,
    val label: String,
    val icon: Drawable?,
    val isSystem: Boolean,
)

/** The installed apps but this one, by label. */
private fun loadApps(context: Context): List<AppItem> {
    val pm = context.packageManager
    return pm.getInstalledApplications(0)
        .filter { it.packageName != context.packageName }
        .map { ai ->
            AppItem(
                packageName = ai.packageName,
                label = pm.getApplicationLabel(ai).toString(),
                icon = runCatching { pm.getApplicationIcon(ai) }.getOrNull(),
                isSystem = ai.flags and ApplicationInfo.FLAG_SYSTEM != 0,
            )
        }
        .sortedBy { it.label.lowercase() }
}

@Composable
internal fun ExclusionsScreen(vm: MainViewModel) {
    val context = LocalContext.current
    val repo = vm.exclusions
    val appMode by repo.appMode.collectAsState()
    val addrMode by repo.addrMode.collectAsState()
    val selectedApps by repo.selectedApps.collectAsState()
    val selectedAddresses by repo.selectedAddresses.collectAsState()
    val status by vm.status.collectAsState()
    // Nothing may change while a session runs: startVpn read the lists when it started.
    val vpnActive = status == VpnStatus.CONNECTED || status == VpnStatus.CONNECTING
    var showPicker by remember { mutableStateOf(false) }
    var newAddress by remember { mutableStateOf("") }
    val installed by produceState(emptyList<AppItem>()) { value = withContext(Dispatchers.IO) { loadApps(context) } }
    val apps = selectedApps.sorted().map { pkg ->
        installed.find { it.packageName == pkg } ?: AppItem(pkg, pkg, null, false)
    }
    val addresses = selectedAddresses.sorted()

    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Spacer(Modifier.height(16.dp))
            Text("Исключения", color = Txt, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (vpnActive) {
                Text("Отключите VPN, чтобы изменить исключения", color = Warn, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            Text("Приложения", color = Txt, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            ModeSelector(appMode, !vpnActive, repo::setAppMode, "Мимо VPN", "Только через VPN")
            Button(
                onClick = { showPicker = true },
                enabled = !vpnActive,
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryDim),
            ) { Text("Выбрать приложения") }
        }
        items(
            count = apps.size,
            key = AppsItemKey(PackageNameSelector, apps),
            contentType = AppsContentType(AppItemsNullType, apps),
        ) { index -> AppsItemContent(apps, vpnActive, repo)(this, index) }
        item {
            Spacer(Modifier.height(8.dp))
            Text("Адреса", color = Txt, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            ModeSelector(addrMode, !vpnActive, repo::setAddrMode, "Напрямую", "Только через VPN")
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = newAddress,
                    onValueChange = { newAddress = it },
                    enabled = !vpnActive,
                    singleLine = true,
                    label = { Text("Домен или IP") },
                    modifier = Modifier.weight(1f),
                )
                HSpacer(8)
                Button(
                    onClick = { repo.addAddress(newAddress); newAddress = "" },
                    enabled = !vpnActive && newAddress.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = Primary),
                ) { Text("Добавить") }
            }
        }
        items(
            count = addresses.size,
            key = ExclusionsItemKey({ it.toString() }, addresses),
            contentType = ExclusionsContentType(ExclusionsItemsNullType, addresses),
        ) { index -> ExclusionRowContent(addresses, vpnActive, repo)(this, index) }
        item { Spacer(Modifier.height(16.dp)) }
    }
    if (showPicker) {
        AppPickerDialog(installed, selectedApps, onToggle = repo::toggleApp, onDismiss = { showPicker = false })
    }
}

/** Blacklist or whitelist, each with what it does to the chosen entries. */
@Composable
private fun ModeSelector(
    mode: ExclusionMode,
    enabled: Boolean,
    onSelect: (ExclusionMode) -> Unit,
    blacklistText: String,
    whitelistText: String,
) {
    Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(ExclusionMode.BLACKLIST to "Чёрный список", ExclusionMode.WHITELIST to "Белый список").forEach { (m, title) ->
            val on = m == mode
            Surface(
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).clickable(enabled = enabled) { onSelect(m) },
                shape = RoundedCornerShape(10.dp),
                color = if (on) Primary.copy(alpha = 0.15f) else BgCard,
                border = BorderStroke(1.dp, if (on) Primary else Border),
            ) {
                Column(Modifier.padding(10.dp)) {
                    Text(title, color = if (on) Primary else Txt, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(if (m == ExclusionMode.BLACKLIST) blacklistText else whitelistText, color = TxtDim, fontSize = 10.sp)
                }
            }
        }
    }
}

@Composable
internal fun SelectedAppRow(app: AppItem, enabled: Boolean, onClick: () -> Unit) {
    Surface(shape = RoundedCornerShape(10.dp), color = BgCard, border = BorderStroke(1.dp, Border)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            app.icon?.let {
                Image(com.google.accompanist.drawablepainter.rememberDrawablePainter(it), null, Modifier.size(28.dp))
                HSpacer(10)
            }
            Column(Modifier.weight(1f)) {
                Text(app.label, color = Txt, fontSize = 13.sp)
                Text(app.packageName, color = TxtDim, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
            }
            IconButton(onClick = onClick, enabled = enabled) { SelectedAppRowRemoveIcon(enabled)() }
        }
    }
}

@Composable
private fun AppPickerDialog(
    installed: List<AppItem>,
    selectedApps: Set<String>,
    onToggle: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var searchQuery by remember { mutableStateOf("") }
    val showSystem = remember { mutableStateOf(false) }
    val filtered = installed.filter { app ->
        (showSystem.value || !app.isSystem) &&
            (searchQuery.isBlank() || app.label.contains(searchQuery, true) || app.packageName.contains(searchQuery, true))
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            Modifier.fillMaxWidth(0.94f).heightIn(max = 640.dp),
            shape = RoundedCornerShape(20.dp), color = BgCard, border = BorderStroke(1.dp, Border),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text("Приложения", color = Txt, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    singleLine = true,
                    label = { Text("Поиск") },
                    trailingIcon = appPickerSearchClearButton(searchQuery) { searchQuery = it },
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = AppPickerToggleShowSystemAction(showSystem)).padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Показать системные", color = TxtDim, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Switch(checked = showSystem.value, onCheckedChange = AppPickerSetShowSystem(showSystem))
                }
                LazyColumn(Modifier.weight(1f, fill = false)) {
                    AppListContent(filtered, selectedApps, onToggle)
                }
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Готово", color = Primary) }
            }
        }
    }
}

// ─── LOGS SCREEN ──────────────────────────────────────────────────────────────

@Composable
internal fun LogsScreen(vm: MainViewModel) {
    val entries by LogsRepository.entries.collectAsState()
    val listState = rememberLazyListState()
    LaunchedEffect(entries.size) {
        if (entries.isNotEmpty()) listState.scrollToItem(entries.lastIndex)
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Логи", color = Txt, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("${entries.size}", color = TxtDim, fontSize = 12.sp)
        }
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            items(entries) { entry -> LogRow(entry) }
        }
    }
}

@Composable
private fun LogRow(entry: LogsRepository.Entry) {
    if (entry.level == LogsRepository.Level.SEPARATOR) {
        Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            HorizontalDivider(Modifier.weight(1f), color = PrimaryDim)
            Text("  ${entry.text}  ", color = Primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            HorizontalDivider(Modifier.weight(1f), color = PrimaryDim)
        }
    } else {
        Text(
            entry.text,
            color = when (entry.level) {
                LogsRepository.Level.ERROR -> Danger
                LogsRepository.Level.DEBUG -> TxtMuted
                else -> Txt
            },
            fontSize = 11.sp, fontFamily = FontFamily.Monospace,
            modifier = Modifier.padding(vertical = 1.dp),
        )
    }
}

// ─── INFO SCREEN ──────────────────────────────────────────────────────────────

@Composable
internal fun InfoScreen(vm: MainViewModel) {
    val context = LocalContext.current
    val account by vm.accountStatus.collectAsState()
    val tgLinked by vm.tgLinked.collectAsState()
    val nameMessage by vm.deviceNameMessage.collectAsState()
    val diagRunning by vm.diagRunning.collectAsState()
    val diagReport by vm.diagReport.collectAsState()
    val captureRunning by vm.captureRunning.collectAsState()
    val captureReport by vm.captureReport.collectAsState()
    val updateMessage by vm.updateMessage.collectAsState()
    val status by vm.status.collectAsState()
    var deviceName by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { vm.refreshAccount() }
    LaunchedEffect(account?.deviceName) { account?.let { if (deviceName.isEmpty()) deviceName = it.deviceName } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.ic_aloe_logo), contentDescription = null, modifier = Modifier.size(40.dp))
            HSpacer(12)
            Column {
                Text("Aloe VPN", color = Txt, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("Версия ${context.packageManager.getPackageInfo(context.packageName, 0).versionName}", color = TxtDim, fontSize = 12.sp)
            }
        }

        InfoCard("Аккаунт") {
            val a = account
            if (a == null) {
                Text("Загрузка…", color = TxtDim, fontSize = 12.sp)
            } else {
                InfoRow("Тариф", a.planId.replaceFirstChar { it.uppercase() })
                InfoRow("Статус", if (!a.enabled) "Отключён" else if (a.limitReached) "Лимит исчерпан" else "Активен")
                InfoRow("Трафик", if (a.maxBytes > 0) "${fmtBytes(a.usedBytes)} / ${fmtBytes(a.maxBytes)}" else fmtBytes(a.usedBytes))
                if (a.maxBytes > 0) {
                    LinearProgressIndicator(
                        progress = { (a.usedBytes.toFloat() / a.maxBytes).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        color = if (a.limitReached) Danger else Primary, trackColor = Border,
                    )
                }
                InfoRow("Баланс", "%.2f ₽".format(a.balanceRub))
                InfoRow("Действует до", a.expiresAt.take(10).ifEmpty { "—" })
                InfoRow("Устройство", a.deviceName.ifEmpty { "—" })
            }
            InfoRow("Telegram", when (tgLinked) { true -> "привязан"; false -> "не привязан"; null -> "…" })
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = deviceName, onValueChange = { deviceName = it }, singleLine = true,
                    label = { Text("Имя устройства") }, modifier = Modifier.weight(1f),
                )
                HSpacer(8)
                Button(
                    onClick = { vm.setDeviceName(deviceName) },
                    enabled = deviceName.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = Primary),
                ) { Text("Сохранить") }
            }
            nameMessage?.let { Text(it, color = TxtDim, fontSize = 11.sp) }
        }

        InfoCard("Диагностика") {
            Button(
                onClick = vm::runDiagnostics, enabled = !diagRunning,
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryDim),
            ) { Text("Запустить диагностику") }
            if (diagReport != null) {
                TextButton(onClick = { vm.exportDiagnostics()?.let { shareFile(context, it) } }) {
                    Text("Поделиться отчётом", color = Primary)
                }
            }
        }

        InfoCard("Захват трафика") {
            Text("Записывает соединения через туннель (нужно подключение)", color = TxtDim, fontSize = 11.sp)
            Button(
                onClick = vm::toggleCapture,
                enabled = captureRunning || status == VpnStatus.CONNECTED,
                colors = ButtonDefaults.buttonColors(containerColor = if (captureRunning) Danger else PrimaryDim),
            ) { Text(if (captureRunning) "Остановить захват" else "Начать захват") }
            captureReport?.let {
                Text(it, color = TxtDim, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
            }
        }

        InfoCard("Обновление") {
            Button(
                onClick = vm::checkForUpdate,
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryDim),
            ) { Text("Проверить обновления") }
            updateMessage?.let { Text(it, color = TxtDim, fontSize = 11.sp) }
        }
    }
}

/** Offers a file from cacheDir to other apps through the FileProvider. */
private fun shareFile(context: Context, file: java.io.File) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, "Отчёт диагностики").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

@Composable
private fun InfoCard(title: String, content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = BgCard, border = BorderStroke(1.dp, Border)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = Primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    Row {
        Text(label, color = TxtDim, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(value, color = Txt, fontSize = 12.sp, textAlign = TextAlign.End)
    }
}

// ─── DIAGNOSTICS RESULTS ──────────────────────────────────────────────────────

/**
 * Verdict of a run: internet when a TCP target answered, the server when its ping did, and all
 * good only when every site also opened through the tunnel.
 */
@Composable
private fun DiagResultsDialog(results: List<DiagResult>, onDismiss: () -> Unit) {
    val vpnSites = results.filter { it.category == "VPN" }
    val vpnPassed = vpnSites.count { it.success }
    val internetOk = results.any { it.category == "TCP" && it.success }
    val serverOk = results.any { it.category == "Ping" && it.success }
    val vpnWorking = vpnPassed > 0
    val allGood = internetOk && serverOk && vpnSites.isNotEmpty() && vpnPassed == vpnSites.size
    val partial = !allGood && (internetOk || serverOk || vpnWorking)
    val pingMs = results.firstOrNull { it.category == "Ping" && it.success }?.latencyMs ?: -1L
    val bestSpeed = results.filter { it.category == "Speed" && it.success }.maxByOrNull { it.speedMbps }
    val statusColor = animateColorAsState(if (allGood) Secondary else if (partial) Warn else Danger, tween(400), label = "diag")
    val pulse = rememberInfiniteTransition(label = "pulse")
    val pulseScale = pulse.animateFloat(0.85f, 1.1f, infiniteRepeatable(tween(1400), RepeatMode.Reverse), label = "scale")
    val pulseAlpha = pulse.animateFloat(0.22f, 0.04f, infiniteRepeatable(tween(1400), RepeatMode.Reverse), label = "alpha")
    val expertMode = remember { mutableStateOf(false) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            Modifier.fillMaxWidth(0.92f).heightIn(max = 660.dp),
            shape = RoundedCornerShape(20.dp), color = Bg, border = BorderStroke(1.dp, Border),
        ) {
            DiagResultsContent(
                allGood, partial, vpnSites, pulseScale, statusColor, pulseAlpha, pingMs, bestSpeed,
                vpnPassed, internetOk, serverOk, vpnWorking, expertMode, results, onDismiss,
            ).Content()
        }
    }
}

@Composable
internal fun DiagStatusRow(icon: ImageVector, title: String, status: String, ok: Boolean) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = if (ok) Secondary else Danger, modifier = Modifier.size(18.dp))
        HSpacer(10)
        Text(title, color = Txt, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(status, color = if (ok) Secondary else Danger, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun DiagWarningRows(internetOk: Boolean, serverOk: Boolean, vpnWorking: Boolean) {
    val warnings = buildList {
        if (!internetOk) add("Нет доступа к интернету — проверьте Wi‑Fi или мобильную сеть")
        if (!serverOk) add("VPN сервер не отвечает — попробуйте другой сервер")
        if (!vpnWorking) add("Сайты через VPN не открываются — переподключитесь")
        if (isEmpty()) add("Часть проверок не прошла — подробности ниже")
    }
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        warnings.forEach { text ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Warning, contentDescription = null, tint = Warn, modifier = Modifier.size(14.dp))
                HSpacer(8)
                Text(text, color = TxtDim, fontSize = 12.sp)
            }
        }
    }
}

@Composable
internal fun DiagResultsDetails(results: List<DiagResult>) {
    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        results.groupBy { it.category }.forEach { (category, items) ->
            Text(category, color = Primary, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            items.forEach { r ->
                Row(Modifier.padding(vertical = 2.dp)) {
                    Text(if (r.success) "✓ " else "✗ ", color = if (r.success) Secondary else Danger, fontSize = 11.sp)
                    Text(r.name, color = Txt, fontSize = 11.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
                    Text(r.detail.take(36) + if (r.latencyMs >= 0) " ${r.latencyMs}ms" else "", color = TxtDim, fontSize = 10.sp)
                }
            }
        }
    }
}

@Composable
internal fun DiagMetricCard(modifier: Modifier, icon: ImageVector, value: String, unit: String, label: String, color: Color) {
    Surface(modifier, shape = RoundedCornerShape(12.dp), color = BgCard, border = BorderStroke(1.dp, Border)) {
        Column(Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(18.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(value, color = color, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                if (unit.isNotEmpty()) Text(" $unit", color = TxtDim, fontSize = 10.sp)
            }
            Text(label, color = TxtDim, fontSize = 11.sp)
        }
    }
}

// ─── HELPERS ──────────────────────────────────────────────────────────────────

@Composable
internal fun HSpacer(width: Int) = Spacer(Modifier.width(width.dp))

/** 512 → "512 Б", 1536 → "1.5 КБ", 5 368 709 120 → "5.00 ГБ". */
internal fun fmtBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes Б"
    bytes < 1_048_576 -> "%.1f КБ".format(bytes / 1024.0)
    bytes < 1_073_741_824 -> "%.1f МБ".format(bytes / 1_048_576.0)
    else -> "%.2f ГБ".format(bytes / 1_073_741_824.0)
}

/** Bytes per second, short: 800 → "800 Б/с", 2048 → "2 КБ/с", 1 572 864 → "1.5 МБ/с". */
internal fun fmtSpeedShort(bps: Long): String = when {
    bps < 1024 -> "$bps Б/с"
    bps < 1_048_576 -> "%.0f КБ/с".format(bps / 1024.0)
    else -> "%.1f МБ/с".format(bps / 1_048_576.0)
}
