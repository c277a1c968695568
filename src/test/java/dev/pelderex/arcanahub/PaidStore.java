package dev.pelderex.arcanahub;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;

import host.Store;

/** The store stand-in with what only tests may do: give out link codes and make players paid. */
final class PaidStore extends Store {
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Map<UUID, JsonObject> paid = new ConcurrentHashMap<>();

    PaidStore() throws IOException {
        super(0, System.getenv("ARCANA_MEMBERSHIPS_GAME_TOKEN"));
    }

    /** The store has given out this one-time link code. */
    void issueCode(String code) {
        codes.add(code);
    }

    /** The player has paid: these keys replace the unpaid entitlement's, and it becomes active. */
    void paid(UUID player, JsonObject terms) {
        paid.put(player, terms.deepCopy());
    }

    @Override
    protected boolean redeem(String code) {
        return codes.remove(code);
    }

    @Override
    protected JsonObject entitlement(UUID player) {
        JsonObject value = super.entitlement(player);
        JsonObject terms = paid.get(player);
        if (terms != null) {
            value.addProperty("active", true);
            terms.entrySet().forEach(e -> value.add(e.getKey(), e.getValue().deepCopy()));
        }
        return value;
    }
}
