/*
 * Rewrites the arguments handed to the server's error logging when a chat command fails, so that
 * commands carrying a store link are not written to the log as typed. On the unsigned path, the
 * second placeholder argument of a two-argument error call is redacted. On the signed-mismatch
 * path, the argument array is copied, the command is redacted and every later argument is masked.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.link.StoreLinkLogGuard;
import dev.pelderex.arcanahub.link.StoreLinkPolicy;

import java.util.Arrays;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class StoreLinkPacketLogMixin implements StoreLinkLogGuard {

    @ModifyArg(
            method = "performUnsignedChatCommand",
            require = 1,
            index = 2,
            at = @At(value = "INVOKE", target = "Lorg/slf4j/Logger;error(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V"))
    private Object arcanaHub$privateUnsignedLink(Object value) {
        // Only a String goes through redactCommand. Any other type, and null, fails the instanceof
        // test and is returned untouched.
        return value instanceof String command ? StoreLinkPolicy.redactCommand(command) : value;
    }

    @ModifyArg(
            method = "createSignedArgumentMismatchException",
            require = 1,
            index = 1,
            at = @At(value = "INVOKE", target = "Lorg/slf4j/Logger;error(Ljava/lang/String;[Ljava/lang/Object;)V"))
    private static Object[] arcanaHub$privateMismatchedLink(Object[] arguments) {
        // The array is logged as it is, with no copy made, in three cases: it is empty, its first
        // element is not a String, or the command holds no link.
        if (arguments.length <= 0
                || !(arguments[0] instanceof String command)
                || !StoreLinkPolicy.containsLink(command)) {
            return arguments;
        }
        // The copy leaves the caller's array unchanged. For example, a three-element array becomes
        // the redacted command followed by two "[link details hidden]" strings.
        Object[] privateArguments = Arrays.copyOf(arguments, arguments.length);
        privateArguments[0] = StoreLinkPolicy.redactCommand(command);
        for (int i = 1; i < privateArguments.length; i++) {
            privateArguments[i] = "[link details hidden]";
        }
        return privateArguments;
    }
}
