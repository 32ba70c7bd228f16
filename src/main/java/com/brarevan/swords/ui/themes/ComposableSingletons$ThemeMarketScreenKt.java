/*
 * Holds three fixed composable lambdas as static fields, each created once through
 * ComposableLambdaKt.composableLambdaInstance with its own integer key and exposed through a
 * getter. The first draws a 16 dp vertical Spacer in a lazy list item scope; the second and third
 * each draw one Text with a fixed label in a RowScope. Each lambda runs in the same order: check
 * its receiver, record source information, return early when the composer can skip, and otherwise
 * wrap its drawing in trace start and end calls.
 */
package com.brarevan.swords.ui.themes;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.unit.Dp;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

public final class ComposableSingletons$ThemeMarketScreenKt {
    /**
     * Single shared instance; the constructor is private and the lambdas are static, so the
     * instance serves only the getters below.
     */
    public static final ComposableSingletons$ThemeMarketScreenKt INSTANCE = new ComposableSingletons$ThemeMarketScreenKt();

    /**
     * The key 2021417518 is passed both here and to traceEventStart, which ties the trace event to
     * this lambda; the boxed invoke below unboxes $changed and delegates to the int overload.
     */
    public static Function3<LazyItemScope, Composer, Integer, Unit> lambda_1 = (Function3) ComposableLambdaKt.composableLambdaInstance(2021417518, false, new Function3<LazyItemScope, Composer, Integer, Unit>() {
        @Override
        public Unit invoke(LazyItemScope item, Composer $composer, Integer $changed) {
            invoke(item, $composer, $changed.intValue());
            return Unit.INSTANCE;
        }

        public final void invoke(LazyItemScope item, Composer $composer, int $changed) {
            Intrinsics.checkNotNullParameter(item, "$this$item");
            ComposerKt.sourceInformation($composer, "C80@3603L30:ThemeMarketScreen.kt#e85xcf");
            // Skips only when ($changed & 17) equals 16 and the composer allows skipping; for
            // example, $changed 16 gives (16 & 17) ^ 16 = 0 and may skip, while 17 gives 1 and
            // always draws.
            if ((($changed & 17) ^ 16) == 0 && $composer.getSkipping()) {
                // Returning before traceEventStart means this path needs no matching
                // traceEventEnd.
                $composer.skipToGroupEnd();
                return;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2021417518, $changed, -1,
                        "com.brarevan.swords.ui.themes.ComposableSingletons$ThemeMarketScreenKt.lambda-1.<anonymous> (ThemeMarketScreen.kt:80)");
            }
            // The modifier sets only a 16 dp height, so the spacer adds vertical space and no
            // width of its own.
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(16)), $composer, 6);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    });

    public static Function3<RowScope, Composer, Integer, Unit> lambda_2 = (Function3) ComposableLambdaKt.composableLambdaInstance(142741547, false, new Function3<RowScope, Composer, Integer, Unit>() {
        @Override
        public Unit invoke(RowScope $this$OutlinedButton, Composer $composer, Integer $changed) {
            invoke($this$OutlinedButton, $composer, $changed.intValue());
            return Unit.INSTANCE;
        }

        public final void invoke(RowScope $this$OutlinedButton, Composer $composer, int $changed) {
            Intrinsics.checkNotNullParameter($this$OutlinedButton, "$this$OutlinedButton");
            ComposerKt.sourceInformation($composer, "C128@5319L13:ThemeMarketScreen.kt#e85xcf");
            if ((($changed & 17) ^ 16) == 0 && $composer.getSkipping()) {
                $composer.skipToGroupEnd();
                return;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(142741547, $changed, -1,
                        "com.brarevan.swords.ui.themes.ComposableSingletons$ThemeMarketScreenKt.lambda-2.<anonymous> (ThemeMarketScreen.kt:128)");
            }
            // Passes only the fixed label and null or zero for every other argument, so this Text
            // sets no styling of its own.
            TextKt.Text__4IGK_g("\u5f53\u524d\u4f7f\u7528\u4e2d", null, 0L, 0L, null, null,
                    null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    null, $composer, 6, 0, 131070);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    });

    /**
     * Same shape as lambda_2 with its own key, 634681202, which also appears in its trace call; it
     * differs only in the label it shows.
     */
    public static Function3<RowScope, Composer, Integer, Unit> lambda_3 = (Function3) ComposableLambdaKt.composableLambdaInstance(634681202, false, new Function3<RowScope, Composer, Integer, Unit>() {
        @Override
        public Unit invoke(RowScope $this$Button, Composer $composer, Integer $changed) {
            invoke($this$Button, $composer, $changed.intValue());
            return Unit.INSTANCE;
        }

        public final void invoke(RowScope $this$Button, Composer $composer, int $changed) {
            Intrinsics.checkNotNullParameter($this$Button, "$this$Button");
            ComposerKt.sourceInformation($composer, "C132@5473L12:ThemeMarketScreen.kt#e85xcf");
            if ((($changed & 17) ^ 16) == 0 && $composer.getSkipping()) {
                $composer.skipToGroupEnd();
                return;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(634681202, $changed, -1,
                        "com.brarevan.swords.ui.themes.ComposableSingletons$ThemeMarketScreenKt.lambda-3.<anonymous> (ThemeMarketScreen.kt:132)");
            }
            TextKt.Text__4IGK_g("使用这套", null, 0L, 0L, null, null,
                    null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    null, $composer, 6, 0, 131070);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    });

    private ComposableSingletons$ThemeMarketScreenKt() {
    }

    /**
     * Each getter returns its static field directly, so repeated calls yield the same lambda
     * object until the field is reassigned; the fields are public and non-final, so they can also
     * be read or replaced without these getters.
     */
    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda_1$app_release() {
        return lambda_1;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda_2$app_release() {
        return lambda_2;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda_3$app_release() {
        return lambda_3;
    }
}
