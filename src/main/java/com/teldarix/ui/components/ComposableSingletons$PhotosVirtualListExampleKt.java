/*
 * Holds one shared composable lambda that renders PhotosVirtualListExample. It is created once as
 * a static field and returned by an instance getter, so every caller reuses the same lambda
 * object.
 */
package com.teldarix.ui.components;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposableSingletons$PhotosVirtualListExampleKt {
    public static final ComposableSingletons$PhotosVirtualListExampleKt INSTANCE = new ComposableSingletons$PhotosVirtualListExampleKt();

    // Shows the example list with its default modifier.
    public static Function2<Composer, Integer, Unit> lambda_1 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1561228206,
            false, (Function2<Composer, Integer, Unit>) (composer, changed) -> {
                // With this change mask and a composer that allows skipping, the group's previous
                // output is kept and the list is not rebuilt.
                if ((changed & 0xb) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Trace events are emitted only while a composition trace is running; start
                    // and end are paired around the call.
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1561228206, changed, -1,
                                "com.teldarix.ui.components.ComposableSingletons$PhotosVirtualListExampleKt.lambda-1.<anonymous> (PhotosVirtualListExample.kt:121)");
                    }
                    // The trailing 1 marks the first argument as defaulted, so the null is not
                    // used.
                    PhotosVirtualListExampleKt.PhotosVirtualListExample(null, composer, 0, 1);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            });

    public final Function2<Composer, Integer, Unit> getLambda_1$app_xiaomiRelease() {
        return lambda_1;
    }
}
