package dev.pelderex.arcanahub.auction;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only point at which the auction house touches Arcana's magic. Every Arcana class is resolved
 * by name at runtime through reflection, never imported. If the magic profiles cannot be reached,
 * {@link #ready} answers {@code false} and the house stays shut; if the spell catalog cannot be
 * reached, every spell book is treated as god rank and refused.
 */
public final class AuctionArcana {
    static final Logger LOG = LoggerFactory.getLogger("Arcana Hub");
    private static final String SPELL_BOOK = "arcana:spell_book/";
    private static final String TOME_DATA = "arcana_tome";

    // Resolved by name on purpose: referencing the classes statically is only safe while they exist,
    // which is exactly what must not be assumed here.
    private static final String EYE = "dev.arcana.magic.eyes.EyeItem";
    private static final String SOUL_PRISM = "dev.arcana.magic.server.SoulPrismItem";
    private static final String TOME = "dev.arcana.magic.server.MagicContent$TomeItem";

    private static boolean resolved;
    private static boolean ready;
    private static Object server;
    private static Method profile;
    private static Method sync;
    private static Method save;
    private static Field knowledge;

    // Fallback ceiling used when Arcana's own INSIGHT cap cannot be read.
    private static int insightCap = 1_000_000_000;
    @Nullable private static Method knocked;
    @Nullable private static Method captured;
    @Nullable private static Method spell;
    @Nullable private static Method data;
    @Nullable private static Method find;
    @Nullable private static Method tomeBook;
    @Nullable private static Object catalog;

    private AuctionArcana() {
    }

    /** Whether the auction house is allowed to operate at all. */
    public static synchronized boolean ready() {
        resolve();
        return ready;
    }

    /** Resolves every Arcana entry point exactly once. */
    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        // Set before any lookup is tried, so a failed lookup is never retried. Whatever resolves
        // on this first pass is what every later call sees.
        resolved = true;
        try {
            Class<?> serverClass = Class.forName("dev.arcana.magic.server.MagicServer");
            server = serverClass.getField("INSTANCE").get(null);
            profile = serverClass.getMethod("profile", ServerPlayer.class);
            sync = serverClass.getMethod("sync", ServerPlayer.class, boolean.class);
            Class<?> profileClass = Class.forName("dev.arcana.magic.server.MagicProfile");
            knowledge = profileClass.getField("knowledge");
            save = profileClass.getMethod("save", ServerPlayer.class);
            ready = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            AuctionArcana.LOG.warn("[Arcana Hub] Arcana's magic profiles could not be reached; the auction house stays shut", e);
            ready = false;
        }
        // Arcana's own INSIGHT ceiling; the fallback applies if it cannot be read.
        try {
            // This is kept apart from the profile block, so the ceiling is read even when the
            // profiles cannot be reached. Any failure resets it to the fallback.
            insightCap = Class.forName("dev.arcana.magic.progression.ProgressionCaps").getField("INSIGHT").getInt(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            insightCap = 1_000_000_000;
        }
        knocked = method("dev.arcana.magic.realms.HeavenRevival", "knocked", ServerPlayer.class);
        captured = method("dev.arcana.magic.prison.PrisonRealms", "captured", Entity.class);
        try {
            Class<?> catalogClass = Class.forName("dev.arcana.magic.data.MagicCatalog");
            catalog = catalogClass.getField("INSTANCE").get(null);
            spell = catalogClass.getMethod("spell", String.class);
            data = catalogClass.getMethod("data");
            Class<?> books = Class.forName("dev.arcana.magic.progression.SpellBooks");
            // The first parameter type of find is taken from the return type of data, so that
            // class never has to be named here.
            find = books.getMethod("find", data.getReturnType(), String.class);
            tomeBook = Class.forName(TOME).getMethod("book");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            catalog = null;
            AuctionArcana.LOG.warn("[Arcana Hub] Arcana's spell catalog could not be reached; the auction house refuses every spell book", e);
        }
    }

    /** Looks up an optional method — absent answers null, never a throw. */
    @Nullable
    private static Method method(String type, String name, Class<?> argument) {
        try {
            return Class.forName(type).getMethod(name, argument);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    private static Object profileOf(ServerPlayer player) throws ReflectiveOperationException {
        return profile.invoke(server, player);
    }

    /** The server's INSIGHT ceiling. */
    public static int insightCap() {
        resolve();
        return insightCap;
    }

    /** A player's own INSIGHT, read straight from their profile. */
    public static int insight(ServerPlayer player) {
        try {
            // This relies on resolve() having already run, as ready() does. A stored negative
            // value reads as 0.
            return Math.max(0, knowledge.getInt(profileOf(player)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets INSIGHT on a profile, clamped to the ceiling, saves it and pushes the change to the client. */
    public static void setInsight(ServerPlayer player, long value) {
        try {
            Object held = profileOf(player);
            // The long argument is clamped before narrowing, so an oversized value cannot wrap.
            // With the fallback ceiling, 3_000_000_000 is stored as 1_000_000_000 and -5 as 0.
            knowledge.setInt(held, (int) Math.clamp(value, 0L, insightCap()));
            save.invoke(held, player);
            sync.invoke(server, player, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Arcana's own definition of being knocked out. Absent hooks answer false. */
    public static boolean knocked(ServerPlayer player) {
        resolve();
        if (knocked == null) {
            return false;
        }
        // Only a Boolean TRUE counts. A null or other result, or a throw from the hook, answers
        // false.
        try { return Boolean.TRUE.equals(knocked.invoke(null, player)); }
        catch (ReflectiveOperationException | RuntimeException e) { return false; }
    }

    /** Arcana's own definition of being captured. Absent hooks answer false. */
    public static boolean captured(ServerPlayer player) {
        resolve();
        if (captured == null) {
            return false;
        }
        try { return Boolean.TRUE.equals(captured.invoke(null, player)); }
        catch (ReflectiveOperationException | RuntimeException e) { return false; }
    }

    /** Whether an item is Arcana's eye item. */
    static boolean eye(Item item) {
        // Matched by exact class name, so a subclass does not count, and the class never has to
        // load for the check to run.
        return item.getClass().getName().equals(EYE);
    }

    static boolean soulPrism(Item item) {
        return item.getClass().getName().equals(SOUL_PRISM);
    }

    static boolean tome(Item item) {
        return item.getClass().getName().equals(TOME);
    }

    /** True when the stack is a god-rank spell book (or a tome holding a god-rank spell) the house
     * will not carry. Judged from each spell's resolved {@code rank}. */
    static boolean godBook(ItemStack stack) {
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // This id is refused before the catalog is consulted, so it stays refused even when the
        // catalog cannot be reached.
        if (id.equals("arcana:book_god")) {
            return true;
        }
        String bookId = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getString(TOME_DATA);
        boolean tome = tome(stack.getItem());
        // Without tome data and without being a tome, the stack is not a spell book here. It
        // passes without touching the catalog.
        if (bookId.isEmpty() && !tome) {
            return false;
        }
        resolve();
        if (catalog == null) {
            // Without the catalog a book cannot be judged — fail closed.
            return true;
        }
        try {
            if (bookId.isEmpty()) {
                // A tome with no stored id is asked for its own book id.
                bookId = String.valueOf(tomeBook.invoke(stack.getItem()));
            }
            if (bookId.startsWith(SPELL_BOOK)) {
                // The id inside the prefix has only its first slash turned into a colon. For
                // example, "arcana:spell_book/fire/bolt" is looked up as "fire:bolt".
                return god(bookId.substring(SPELL_BOOK.length()).replaceFirst("/", ":"));
            }
            return godTome(bookId);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // If the rank cannot be read, fail closed.
            return true;
        }
    }

    static boolean godTome(String bookId) throws ReflectiveOperationException {
        Object book = find.invoke(null, data.invoke(catalog), bookId);
        // An unknown book id answers false.
        if (book == null) {
            return false;
        }
        Object spells = book.getClass().getMethod("spells").invoke(book);
        // Only an Iterable list of spells is inspected. Any other shape answers false.
        if (spells instanceof Iterable<?> list) {
            for (Object id : list) {
                if (god(String.valueOf(id))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean god(String id) throws ReflectiveOperationException {
        Object found = spell.invoke(catalog, id);
        // A spell id the catalog does not know answers false.
        if (found == null) {
            return false;
        }
        Object rank = found.getClass().getMethod("rank").invoke(found);
        // The rank is matched by enum constant name, so Arcana's rank enum is never referenced. A
        // rank that is not an enum answers false.
        return rank instanceof Enum<?> e && e.name().equals("GOD");
    }
}
