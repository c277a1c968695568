// Host stand-in: the console verbs for blocks, items, travel, death and respawn, each the event or game method the real server runs.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;

/** Server verbs act in the overworld; player verbs in the player's own level. Each prints its outcome in one line. */
final class WorldVerbs {
    private WorldVerbs() {
    }

    /** give NAME ITEM [COUNT], setblock X Y Z BLOCK [FACING], blocktick X Y Z, explode X Y Z RADIUS [NAME], piston X Y Z FACING [retract], dispense X Y Z ITEM. */
    static void server(MinecraftServer server, String verb, String[] a) {
        ServerLevel level = server.overworld();
        switch (verb) {
            case "give" -> {
                ServerPlayer player = Launcher.online(server, a[0]);
                ItemStack stack = new ItemStack(item(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1);
                // The stack replaces whatever is in the main hand, where the game's give command
                // adds it to the inventory instead.
                player.setItemInHand(InteractionHand.MAIN_HAND, stack);
                say(a[0] + " holds " + stack.getCount() + " " + a[1]);
            }
            case "setblock" -> {
                BlockPos pos = pos(a, 0);
                Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(a[3]));
                if (block == null) throw new IllegalArgumentException("Unknown block " + a[3]);
                BlockState state = block.defaultBlockState();
                if (a.length > 4) state = state.setValue(DispenserBlock.FACING, direction(a[4]));
                level.setBlockAndUpdate(pos, state);
                say(at(pos) + " is " + name(state));
            }
            case "blocktick" -> blockTick(level, pos(a, 0));
            case "explode" -> explode(level, pos(a, 0), Float.parseFloat(a[3]), a.length > 4 ? server.getPlayerList().getPlayerByName(a[4]) : null);
            case "piston" -> piston(level, pos(a, 0), direction(a[3]), a.length > 4 && a[4].equals("retract"));
            case "dispense" -> {
                BlockPos pos = pos(a, 0);
                BlockState state = level.getBlockState(pos);
                if (!(state.getBlock() instanceof DispenserBlock) || !(item(a[3]) instanceof BucketItem bucket)) {
                    throw new IllegalArgumentException("dispense needs a dispenser and a bucket");
                }
                // A dispenser empties a bucket in front of it with no player behind it.
                BlockPos target = pos.relative(state.getValue(DispenserBlock.FACING));
                say(bucket.emptyContents(null, level, target, null) ? "dispensed " + a[3] + " at " + at(target) : "dispenser placed nothing");
            }
            default -> throw new IllegalArgumentException("Unknown verb " + verb);
        }
    }

    /**
     * NAME use [X Y Z [FACE]], sneak on|off, break X Y Z, place X Y Z BLOCK, shoot TARGET, die,
     * respawn [DIMENSION X Y Z], goto DIMENSION X Y Z, light X Y Z (a nether portal), open MENU (a menu of that type).
     */
    static void player(MinecraftServer server, ServerPlayer player, String verb, String[] a, Function<String, Entity> target) {
        ServerLevel level = player.serverLevel();
        String name = player.getGameProfile().getName();
        switch (verb) {
            case "sneak" -> {
                player.setShiftKeyDown(a[0].equals("on"));
                say(name + (player.isShiftKeyDown() ? " sneaks" : " stands up"));
            }
            case "use" -> {
                if (a.length == 0) {
                    // In the air: the item alone.
                    PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND);
                    say(post(event) ? "use cancelled, " + event.getCancellationResult().name().toLowerCase(Locale.ROOT) : "use allowed");
                } else {
                    use(player, level, pos(a, 0), a.length > 3 ? direction(a[3]) : Direction.UP);
                }
            }
            case "break" -> {
                BlockPos pos = pos(a, 0);
                BlockState state = level.getBlockState(pos);
                if (post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP)) || !level.mayInteract(player, pos)
                        || post(new BlockEvent.BreakEvent(level, pos, state, player))) {
                    say("break refused");
                } else {
                    level.destroyBlock(pos, true);
                    say("broke " + name(state) + " at " + at(pos));
                }
            }
            case "place" -> {
                BlockPos pos = pos(a, 0);
                BlockState old = level.getBlockState(pos);
                BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(a[3])).defaultBlockState();
                if (!level.mayInteract(player, pos)) {
                    say("place refused");
                    return;
                }
                level.setBlockAndUpdate(pos, state);
                if (post(new BlockEvent.EntityPlaceEvent(level, pos, state, level.getBlockState(pos.below()), player))) {
                    level.setBlockAndUpdate(pos, old);
                    say("place refused");
                } else {
                    say("placed " + name(state) + " at " + at(pos));
                }
            }
            case "shoot" -> {
                Entity hit = target.apply(a[0]);
                Projectile arrow = new Projectile(null, level) {
                };
                arrow.setOwner(player);
                arrow.setPos(player.getX(), player.getEyePosition().y, player.getZ());
                if (post(new ProjectileImpactEvent(arrow, new EntityHitResult(hit)))) {
                    say("shot refused");
                } else {
                    // The arrow is never added to the level, and an allowed hit deals a fixed 1
                    // damage, unlike a real arrow, whose damage follows its speed.
                    boolean hurt = hit instanceof LivingEntity living && living.hurt(player.damageSources().thrown(arrow, player), 1);
                    say(hurt ? "shot hit" : "shot allowed, no damage");
                }
            }
            case "die" -> {
                player.setHealth(0);
                player.die(player.damageSources().genericKill());
                say(player.isAlive() ? name + " did not die" : name + " died");
            }
            case "respawn" -> {
                if (a.length > 3) player.setRespawnPosition(dimension(a[0]), pos(a, 1), 0, true, false);
                server.getPlayerList().respawn(player, false);
                say(name + " respawned in " + where(player));
            }
            case "goto" -> {
                ServerLevel to = server.getLevel(dimension(a[0]));
                if (to == null) throw new IllegalArgumentException("No dimension " + a[0]);
                player.teleportTo(to, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), player.getYRot(), player.getXRot());
                say(player.serverLevel() == to ? name + " is in " + where(player) : "travel refused");
            }
            // Only the event posts: no fire or portal blocks are placed here, whereas lighting a
            // frame in the game builds the portal.
            case "light" -> say(post(new BlockEvent.PortalSpawnEvent(level, pos(a, 0), Blocks.FIRE.defaultBlockState()))
                    ? "portal refused" : "portal lit");
            case "open" -> {
                // A menu of that type opens (as its block or another mod opens it): the player's menu, then the open event.
                net.minecraft.world.inventory.MenuType<?> type = BuiltInRegistries.MENU.get(ResourceLocation.parse(a[0]));
                if (type == null) throw new IllegalArgumentException("Unknown menu " + a[0]);
                // The player gets an empty menu with container id 1 set directly, and nothing is
                // sent to a client as opening a menu in the game would.
                player.containerMenu = new net.minecraft.world.inventory.AbstractContainerMenu(type, 1) {
                };
                NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Open(player, player.containerMenu));
                say(player.containerMenu == player.inventoryMenu ? "menu closed" : name + " has " + a[0] + " open");
            }
            default -> throw new IllegalArgumentException("Unknown verb " + verb);
        }
    }

    /** A right click on a block: spawn protection, then the event, then the held bucket if its use is still allowed. */
    private static void use(ServerPlayer player, ServerLevel level, BlockPos pos, Direction face) {
        if (!level.mayInteract(player, pos)) {
            say("use refused");
            return;
        }
        BlockHitResult hit = new BlockHitResult(Vec3.atLowerCornerOf(pos), face, pos, false);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit);
        if (post(event)) {
            say("use cancelled, " + event.getCancellationResult().name().toLowerCase(Locale.ROOT));
        } else if (event.getUseItem() == TriState.FALSE) {
            say("use allowed, item not used");
        } else if (player.getMainHandItem().getItem() instanceof BucketItem bucket && bucket.content != Fluids.EMPTY) {
            BlockPos target = level.getBlockState(pos).canBeReplaced() ? pos : pos.relative(face);
            say(bucket.emptyContents(player, level, target, hit) ? "bucket emptied at " + at(target) : "bucket refused");
        } else {
            say("use allowed");
        }
    }

    /** The block's own tick (fire burns and spreads, a fluid flows); prints each block it changed. */
    private static void blockTick(ServerLevel level, BlockPos pos) {
        Map<BlockPos, BlockState> before = new LinkedHashMap<>();
        // Only the 27 blocks from pos-1 to pos+1 on each axis are snapshotted, so a change the
        // tick makes further off is never printed.
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) before.put(pos.offset(dx, dy, dz), level.getBlockState(pos.offset(dx, dy, dz)));
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof FireBlock fire) fire.tick(state, level, pos);
        else if (state.getFluidState().getType() instanceof FlowingFluid fluid) fluid.tick(level, pos, state.getFluidState());
        else throw new IllegalArgumentException("Nothing ticks at " + at(pos));
        List<String> changes = new ArrayList<>();
        before.forEach((p, old) -> {
            BlockState now = level.getBlockState(p);
            if (!now.equals(old)) changes.add(at(p) + " " + name(old) + " -> " + name(now));
        });
        say(changes.isEmpty() ? "nothing changed" : String.join(", ", changes));
    }

    /** The blocks (not air) and entities within the radius, as the detonate event leaves them, are destroyed and counted. */
    private static void explode(ServerLevel level, BlockPos centre, float radius, Entity by) {
        Explosion explosion = new Explosion(level, by, centre.getX() + 0.5, centre.getY() + 0.5, centre.getZ() + 0.5, radius);
        if (post(new ExplosionEvent.Start(level, explosion))) {
            say("explosion refused");
            return;
        }
        List<BlockPos> blocks = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos p = centre.offset(dx, dy, dz);
                    // Every non-air block inside the sphere is taken, with no blast resistance or
                    // rays as a game explosion has; radius 2.5 gives r 3, so (2,1,1) with 6 ≤ 6.25
                    // is kept and (2,2,0) with 8 is not.
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && !level.getBlockState(p).isAir()) blocks.add(p);
                }
        List<Entity> entities = level.getEntities((Entity) by, new AABB(centre.getX() - r, centre.getY() - r, centre.getZ() - r,
                centre.getX() + r + 1, centre.getY() + r + 1, centre.getZ() + r + 1), e -> true);
        int found = blocks.size();
        int near = entities.size();
        // Entities are only counted before and after the event: none is damaged or pushed as in a
        // game explosion, and removeBlock below drops nothing.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, blocks, entities));
        for (BlockPos p : blocks) level.removeBlock(p, false);
        say("explosion broke " + blocks.size() + " of " + found + " blocks and hit " + entities.size() + " of " + near + " entities");
    }

    /** A piston at the spot facing that way extends (or retracts), moving the line of blocks its resolver finds. */
    private static void piston(ServerLevel level, BlockPos pos, Direction facing, boolean retract) {
        PistonEvent.PistonMoveType type = retract ? PistonEvent.PistonMoveType.RETRACT : PistonEvent.PistonMoveType.EXTEND;
        if (post(new PistonEvent.Pre(level, pos, facing, type))) {
            say("piston refused");
            return;
        }
        PistonStructureResolver resolver = new PistonStructureResolver(level, pos, facing, !retract);
        if (!resolver.resolve()) {
            say("piston can't move");
            return;
        }
        for (BlockPos p : resolver.getToDestroy()) level.destroyBlock(p, true);
        List<BlockPos> moved = resolver.getToPush();
        List<BlockState> states = moved.stream().map(level::getBlockState).toList();
        // Blocks jump straight to their new places with no moving-piston step, and no piston block
        // or head is needed at pos or placed there.
        for (BlockPos p : moved) level.removeBlock(p, false);
        for (int i = 0; i < moved.size(); i++) level.setBlockAndUpdate(moved.get(i).relative(resolver.getPushDirection()), states.get(i));
        NeoForge.EVENT_BUS.post(new PistonEvent.Post(level, pos, facing, type));
        say("piston moved " + moved.size() + " and broke " + resolver.getToDestroy().size() + " blocks");
    }

    private static boolean post(ICancellableEvent event) {
        NeoForge.EVENT_BUS.post((net.neoforged.bus.api.Event) event);
        return event.isCanceled();
    }

    private static void say(String line) {
        System.out.println(line);
    }

    private static BlockPos pos(String[] a, int i) {
        return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private static Direction direction(String name) {
        return Direction.valueOf(name.toUpperCase(Locale.ROOT));
    }

    private static ResourceKey<Level> dimension(String id) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(id));
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        if (item == null) throw new IllegalArgumentException("Unknown item " + id);
        return item;
    }

    private static String at(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    private static String where(ServerPlayer player) {
        return player.serverLevel().dimension().location().getPath() + " at "
                + player.getX() + " " + player.getY() + " " + player.getZ();
    }

    private static String name(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
    }
}
