package com.aldefen.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.ProgressIndicatorKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.LayoutKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldefen.app.core.UpdateInfo

/**
 * Content of the update prompt: version details, download progress or error state,
 * and the action buttons.
 *
 *   - updateProgress — 0..99 while downloading, -2 on error, other negative values when idle
 *   - updateDone     — true once the download has finished
 */
internal class UpdateCardContent(
    private val info: UpdateInfo,
    private val updateProgress: State<Int>,
    private val model: MainViewModel,
    private val updateDone: State<Boolean>,
) : Function2<Composer, Int, Unit> {

    /**
     * Draws a centred column with the header, title, version, optional size, progress or error,
     * and a button row. It reads updateProgress and updateDone, so a change to either redraws the
     * card.
     */
    override fun invoke(
        afterCommit: Composer,
        note: Int,
    ) {
        // When the change bits in note equal 2 and the composer may skip, nothing the card depends
        // on has changed, so the whole group is skipped in the else branch.
        if ((note and 0xb) != 2 || !afterCommit.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -514323344,
                    note,
                    -1,
                    "com.aldefen.app.ui.Root.<anonymous>.<anonymous> (MainActivity.kt:381)",
                )
            }

            val surfaceModifier = Modifier.padding(20.dp)

            // Column, centred horizontally
            val alignment = Alignment.CenterHorizontally
            val sn = updateProgress

            // Every group, node and marker opened here is closed in reverse order at the end of
            // the method. Adding or removing one without its partner breaks the slot table.
            afterCommit.startReplaceableGroup(-483455358)
            ComposerKt.sourceInformation(afterCommit, "CC(Column)P(2,3,1)77@3865L61,78@3931L133:Column.kt#2w3rfo")
            val columnMeasure = ColumnKt.columnMeasurePolicy(
                Arrangement.Top,
                alignment,
                afterCommit,
                48,
            )

            afterCommit.startReplaceableGroup(-1323940314)
            ComposerKt.sourceInformation(afterCommit, "CC(Layout)P(!1,2)78@3182L23,80@3272L420:Layout.kt#80mrfh")
            val hk = ComposablesKt.getCurrentCompositeKeyHash(afterCommit, 0)
            val locals = afterCommit.currentCompositionLocalMap
            val nodeFactory: Function0<ComposeUiNode> = ComposeUiNode.Constructor
            val factoryKt = LayoutKt.modifierMaterializerOf(surfaceModifier)

            // Only a matching UI node applier can hold these layout nodes; any other applier is
            // reported as an error.
            if (afterCommit.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }

            afterCommit.startReusableNode()
            // The first composition creates the layout node, and later recompositions reuse the
            // existing one.
            if (afterCommit.inserting) {
                afterCommit.createNode(nodeFactory)
            } else {
                afterCommit.useNode()
            }

            val compose = Updater.constructor_impl(afterCommit)

            Updater.set_impl_2(compose, columnMeasure, ComposeUiNode.SetMeasurePolicy)
            Updater.set_impl_2(compose, locals, ComposeUiNode.SetResolvedCompositionLocals)

            val key: Function2<ComposeUiNode, Int, Unit> = ComposeUiNode.SetCompositeKeyHash
            val hkValue: Any = hk

            // The key hash is pushed to the node only on insert or when it differs from the
            // remembered value, so it is not rewritten on every recomposition.
            if (compose.inserting || compose.rememberedValue() != hkValue) {
                compose.updateRememberedValue(hkValue)
                compose.apply(hk, key)
            }

            factoryKt.invoke(SkippableUpdater.box_impl(SkippableUpdater.constructor_impl(afterCommit)), afterCommit, 0)
            afterCommit.startReplaceableGroup(2058660585)
            ComposerKt.sourceInformationMarkerStart(afterCommit, 276693656, "C79@3979L9:Column.kt#2w3rfo")
            val columnScope = ColumnScopeInstance

            // Header icon
            TextKt.Text__4IGK_g(
                "🔄", null, 0L, 32.sp, null, null, null, 0L, null, null, 0L, 0,
                false, 0, 0, null, null, afterCommit, 3078, 0, 131062,
            )

            SpacerKt.Spacer(Modifier.height(8.dp), afterCommit, 6)

            // Title
            TextKt.Text__4IGK_g(
                "Доступно обновление", null, Txt, 16.sp, null, FontWeight.Bold, null, 0L, null, null, 0L, 0,
                false, 0, 0, null, null, afterCommit, 200070, 0, 131026,
            )

            SpacerKt.Spacer(Modifier.height(4.dp), afterCommit, 6)

            // Version name and code
            TextKt.Text__4IGK_g(
                "v${info.versionName} (code ${info.versionCode})", null, TxtDim, 12.sp, null, null,
                FontFamily.Monospace, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                afterCommit, 3456, 0, 130994,
            )

            // APK size in MB, only when known
            afterCommit.startReplaceableGroup(-1540741799)
            // Integer division truncates: 5,500,000 bytes shows as 5 МБ, and any size under
            // 1,048,576 bytes shows as 0 МБ.
            if (info.apkSize > 0L) {
                TextKt.Text__4IGK_g(
                    "Размер: ${info.apkSize / 1024 / 1024} МБ", null, TxtDim, 11.sp, null, null, null, 0L,
                    null, null, 0L, 0, false, 0, 0, null, null, afterCommit, 3456, 0, 131058,
                )
            }
            afterCommit.endReplaceableGroup()

            SpacerKt.Spacer(Modifier.height(16.dp), afterCommit, 6)

            // Progress bar while downloading, error text on failure
            val progress0to99 = updateProgress0to99(MainActivityKt.`Root$lambda$20`(sn))
            // The bar shows only for 0..99. A value of 100 or more falls through to the error
            // check and shows neither the bar nor the error.
            if (progress0to99) {
                afterCommit.startReplaceableGroup(-518115602)
                afterCommit.startReplaceableGroup(-1540731694)
                // The lambda is rebuilt only when the state object itself changes. Because it
                // reads the value lazily, the bar follows progress updates without being rebuilt.
                val changed = afterCommit.changed(sn)
                var progressFraction = afterCommit.rememberedValue()
                if (changed || progressFraction == Composer.Empty) {
                    // A value of 42 becomes 0.42f, the 0..1 fraction the indicator expects.
                    progressFraction = { MainActivityKt.`Root$lambda$20`(sn) / 100f }
                    afterCommit.updateRememberedValue(progressFraction)
                }
                afterCommit.endReplaceableGroup()
                ProgressIndicatorKt.LinearProgressIndicator__5eSR_E(
                    progressFraction as Function0<Float>,
                    Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    Primary,
                    Border,
                    0,
                    afterCommit,
                    3456,
                    16,
                )

                SpacerKt.Spacer(Modifier.height(4.dp), afterCommit, 6)

                // Shows the same value as the bar, so 42 appears as 42%.
                TextKt.Text__4IGK_g(
                    "${MainActivityKt.`Root$lambda$20`(sn)}%", null, Primary, 11.sp, null, null,
                    FontFamily.Monospace, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                    afterCommit, 3456, 0, 130994,
                )

                SpacerKt.Spacer(Modifier.height(8.dp), afterCommit, 6)
                afterCommit.endReplaceableGroup()
            } else {
                // Only -2 counts as a failed download; every other negative value shows nothing
                // here.
                val progressError = MainActivityKt.`Root$lambda$20`(sn) == -2
                if (progressError) {
                    afterCommit.startReplaceableGroup(-517560950)
                    TextKt.Text__4IGK_g(
                        "Ошибка загрузки", null, Danger, 12.sp, null, null, null, 0L, null, null, 0L, 0,
                        false, 0, 0, null, null, afterCommit, 3462, 0, 131058,
                    )

                    SpacerKt.Spacer(Modifier.height(8.dp), afterCommit, 6)
                    afterCommit.endReplaceableGroup()
                } else {
                    // The empty group keeps the group structure aligned across all three branches.
                    afterCommit.startReplaceableGroup(-517408151)
                    afterCommit.endReplaceableGroup()
                }
            }

            // Button row, 12.dp apart
            val rowArrangement = Arrangement.spacedBy(12.dp)
            val rowAlignment = Alignment.Top
            afterCommit.startReplaceableGroup(693286680)
            ComposerKt.sourceInformation(afterCommit, "CC(Row)P(2,1,3)90@4553L58,91@4616L130:Row.kt#2w3rfo")
            val rowModifier = Modifier
            val rowMeasure = RowKt.rowMeasurePolicy(
                rowArrangement,
                rowAlignment,
                afterCommit,
                6,
            )

            afterCommit.startReplaceableGroup(-1323940314)
            ComposerKt.sourceInformation(afterCommit, "CC(Layout)P(!1,2)78@3182L23,80@3272L420:Layout.kt#80mrfh")
            val rowHk = ComposablesKt.getCurrentCompositeKeyHash(afterCommit, 0)
            val rowLocals = afterCommit.currentCompositionLocalMap
            val rowNodeFactory: Function0<ComposeUiNode> = ComposeUiNode.Constructor
            val rowFactory2 = LayoutKt.modifierMaterializerOf(rowModifier)

            if (afterCommit.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }

            afterCommit.startReusableNode()
            if (afterCommit.inserting) {
                afterCommit.createNode(rowNodeFactory)
            } else {
                afterCommit.useNode()
            }

            val rowCompose = Updater.constructor_impl(afterCommit)
            Updater.set_impl_2(rowCompose, rowMeasure, ComposeUiNode.SetMeasurePolicy)
            Updater.set_impl_2(rowCompose, rowLocals, ComposeUiNode.SetResolvedCompositionLocals)

            val rowKey: Function2<ComposeUiNode, Int, Unit> = ComposeUiNode.SetCompositeKeyHash
            val rowHkValue: Any = rowHk
            if (rowCompose.inserting || rowCompose.rememberedValue() != rowHkValue) {
                rowCompose.updateRememberedValue(rowHkValue)
                rowCompose.apply(rowHk, rowKey)
            }

            rowFactory2.invoke(SkippableUpdater.box_impl(SkippableUpdater.constructor_impl(afterCommit)), afterCommit, 0)
            afterCommit.startReplaceableGroup(2058660585)
            ComposerKt.sourceInformationMarkerStart(afterCommit, -326681643, "C92@4661L9:Row.kt#2w3rfo")
            val rowScope = RowScopeInstance

            // Dismiss is offered in every download state.
            ButtonKt.TextButton(
                DismissUpdateAction(model),
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                `ComposableSingletons$MainActivityKt`.INSTANCE.`getLambda_1$app_devRelease`(),
                afterCommit,
                805306368,
                510,
            )

            // Finished download offers the follow-up action; idle state offers the download
            val isUpdateDone = MainActivityKt.`Root$lambda$21`(updateDone)
            // Once the download is done, install replaces the download button, whatever
            // updateProgress holds.
            if (isUpdateDone) {
                afterCommit.startReplaceableGroup(-268911198)
                ButtonKt.Button(
                    InstallUpdateAction(model),
                    null,
                    false,
                    null,
                    ButtonDefaults.buttonColors_ro_MJ88(
                        Secondary,
                        0L,
                        0L,
                        0L,
                        afterCommit,
                        ButtonDefaults.`$stable` shl 12 or 6,
                        14,
                    ),
                    null,
                    null,
                    null,
                    null,
                    `ComposableSingletons$MainActivityKt`.INSTANCE.`getLambda_2$app_devRelease`(),
                    afterCommit,
                    805306368,
                    494,
                )
                afterCommit.endReplaceableGroup()
            } else {
                val progressIdle = MainActivityKt.`Root$lambda$20`(sn)
                // Negative covers both idle and -2, so a failed download can be started again. No
                // button shows while the value is 0 or higher.
                if (progressIdle < 0) {
                    afterCommit.startReplaceableGroup(-268556155)
                    ButtonKt.Button(
                        DownloadUpdateAction(model),
                        null,
                        false,
                        null,
                        ButtonDefaults.buttonColors_ro_MJ88(
                            Primary,
                            0L,
                            0L,
                            0L,
                            afterCommit,
                            ButtonDefaults.`$stable` shl 12 or 6,
                            14,
                        ),
                        null,
                        null,
                        null,
                        null,
                        `ComposableSingletons$MainActivityKt`.INSTANCE.`getLambda_3$app_devRelease`(),
                        afterCommit,
                        805306368,
                        494,
                    )
                    afterCommit.endReplaceableGroup()
                } else {
                    afterCommit.startReplaceableGroup(-268243830)
                    afterCommit.endReplaceableGroup()
                }
            }
            // Closes the row's marker, content group, node and layout groups first, then the
            // column's in the same order.
            ComposerKt.sourceInformationMarkerEnd(afterCommit)
            afterCommit.endReplaceableGroup()
            afterCommit.endNode()
            afterCommit.endReplaceableGroup()
            afterCommit.endReplaceableGroup()
            ComposerKt.sourceInformationMarkerEnd(afterCommit)
            afterCommit.endReplaceableGroup()
            afterCommit.endNode()
            afterCommit.endReplaceableGroup()
            afterCommit.endReplaceableGroup()

            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            // Keeps the previous output unchanged.
            afterCommit.skipToGroupEnd()
        }
    }

    /**
     * The bounds are inclusive: 0 and 99 count as downloading, 100 does not.
     */
    private fun updateProgress0to99(progress: Int): Boolean =
        progress in 0..99
}
