// Host stand-in: plays the mod loader's part in applying Arcana Hub's mixins, through the real Mixin library.
package host.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

/** Java agent: starts Mixin, adds the mod's configs and hands every loaded class to the Mixin transformer. */
public final class MixinAgent {
    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        MixinBootstrap.init();
        Mixins.addConfiguration("arcana_hub.mixins.json");
        Mixins.addConfiguration("arcana_hub.arcana.mixins.json");
        HostMixinService.gotoDefault();
        HostMixinService.transformer();
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || name == null || redefined != null || skipped(name)) return null;
                try {
                    return HostMixinService.transformer().transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                } catch (Throwable error) {
                    // A mixin that fails to apply stops the start, as under the real loader.
                    System.err.println("Mixin failed on " + name + ": " + error);
                    error.printStackTrace();
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }

    private static boolean skipped(String name) {
        return name.startsWith("java/") || name.startsWith("jdk/") || name.startsWith("sun/")
                || name.startsWith("org/spongepowered/") || name.startsWith("org/objectweb/")
                || name.startsWith("com/llamalad7/") || name.startsWith("host/agent/")
                || name.startsWith("org/junit/") || name.startsWith("org/apache/maven/")
                || name.startsWith("com/google/") || name.startsWith("org/slf4j/");
    }
}
