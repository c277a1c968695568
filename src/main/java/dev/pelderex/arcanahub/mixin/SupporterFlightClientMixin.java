/*
 * On the client, makes the wind flight burst cost nothing while SupporterFlightClient reports a
 * free burst.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.client.SupporterFlightClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.arcana.magic.client.FlightClient", remap = false)
abstract class SupporterFlightClientMixin {

    /**
     * Binds to the target class's own selectedSpell, so the AssertionError body is never the code
     * that runs.
     */
    @Shadow
    private static String selectedSpell() {
        throw new AssertionError();
    }

    @Inject(method = "burstCost", at = @At("HEAD"),
            cancellable = true, remap = false)
    private static void arcanaHub$loanBurstCost(
            CallbackInfoReturnable<Double> out) {
        // Putting the constant first means a null selected spell just fails the test. Any other
        // spell, or no free burst, keeps the normal cost.
        if ("arcana:wind_flight".equals(selectedSpell())
                && SupporterFlightClient.freeWindBurst()) {
            out.setReturnValue(0.0);
        }
    }
}
