/*
 * Builds the client config spec with three settings under the serverList section. They control
 * whether the network's server is added to the multiplayer list, and which name and address it
 * gets.
 */
package dev.pelderex.arcanahub.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client settings for the network's entry in the multiplayer list. */
public final class HubClientConfig {
    public static final ModConfigSpec SPEC;

    /**
     * Read at startup by ServerListEntry, which trims the name and address; a blank name falls
     * back to the address.
     */
    static final ModConfigSpec.BooleanValue ADD;
    static final ModConfigSpec.ConfigValue<String> NAME;
    static final ModConfigSpec.ConfigValue<String> ADDRESS;

    static {
        final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment("The network's server in the multiplayer list.").push("serverList");

        ADD = builder
                .comment("Whenever the game starts, put this server at the top of the multiplayer list if no entry there has its",
                        "address (an entry the player renamed counts). A player who deletes it finds it back at the next start.")
                .define("add", true);
        NAME = builder
                .comment("Its name in the list.")
                .define("name", "Arcana");
        ADDRESS = builder
                .comment("Its address.")
                .define("address", "play.network.example");

        builder.pop();
        SPEC = builder.build();
    }

    private HubClientConfig() {}
}
