/*
 * Shows a bold white countdown label made of a fixed prefix and the current value of secondsLeft.
 * Reading intValue during composition subscribes the label to that state, so each change the
 * caller makes recomposes it with the new number.
 */
package com.aldefen.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.CountdownLabel(
    secondsLeft: MutableIntState
) { Text(
                                    "\u041f\u0435\u0440\u0435\u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u0447\u0435\u0440\u0435\u0437 (" + secondsLeft.intValue + ")...",
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold
                                ) }
