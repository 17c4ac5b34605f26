// Stand-in host part (package standin), not MineColonies: builds and updates the colonies from the world file.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.colony.standin.Building;
import com.minecolonies.api.colony.standin.Citizen;
import com.minecolonies.api.colony.standin.Colony;
import com.minecolonies.api.colony.standin.ColonyManager;
import com.minecolonies.api.colony.standin.Warehouse;
import com.minecolonies.api.colony.standin.WorkOrder;
import com.minecolonies.api.colony.workorders.WorkOrderType;
import com.minecolonies.api.entity.ai.JobStatus;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.util.Tuple;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

/**
 * Schema of one colony: id, name, center [x,y,z], raided, lostCitizens,
 * citizens [{id, name, female, child, job, status, idleAtJob, asleep, pos, happiness, intelligence,
 * partner, parents [a,b], children [ids], siblings [ids], activity}],
 * buildings [{type, level, maxLevel, pos, built, job, vacancies}], warehouse [{item, count}].
 * A later call updates in place. A citizen's job and the warehouse stock change only when the file's value
 * changed since the last call, so what happened in game (assignments, items taken) survives an unchanged file.
 */
public final class Colonies {
    private static final Map<String, Item> ITEMS = new HashMap<>();
    private static final Map<Object, String> LAST_FILE = new WeakHashMap<>();
    private static final Map<Colony, Warehouse> STOCK = new WeakHashMap<>();

    private Colonies() {
    }

    public static void apply(JsonArray colonies, ServerLevel level) {
        List<IColony> list = ColonyManager.INSTANCE.colonies(level);
        Set<Integer> seen = new HashSet<>();
        for (JsonElement e : colonies) {
            JsonObject o = e.getAsJsonObject();
            int id = o.get("id").getAsInt();
            seen.add(id);
            Colony col = (Colony) list.stream().filter(c -> c.getID() == id).findFirst().orElse(null);
            if (col == null) {
                col = new Colony(id);
                list.add(col);
            }
            update(col, o, level);
        }
        list.removeIf(c -> !seen.contains(c.getID()));
    }

    private static void update(Colony col, JsonObject o, ServerLevel level) {
        col.name = str(o, "name", "Colony " + col.id);
        col.center = pos(o.get("center"), col.center);
        col.raided = bool(o, "raided", false);
        col.lostCitizens = (int) num(o, "lostCitizens", 0);

        // Warehouse stock: replaced only when the file's list changed.
        String stockJson = String.valueOf(o.get("warehouse"));
        if (!stockJson.equals(LAST_FILE.put(col, stockJson)) || !STOCK.containsKey(col)) {
            Warehouse w = new Warehouse();
            for (JsonElement e : arr(o, "warehouse")) {
                JsonObject s = e.getAsJsonObject();
                Item item = new Item(str(s, "item", "minecraft:air"));
                // In Minecraft each item is one registered object; here an Item is a new object
                // per id, so this map keeps one instance per id and identity checks such as
                // ItemHandlerHelper's == comparison match as they would in game.
                w.add(ITEMS.computeIfAbsent(item.id(), k -> item), (int) num(s, "count", 1));
            }
            STOCK.put(col, w);
        }

        // Buildings, by position.
        Map<Building, Integer> vacancies = new HashMap<>();
        Set<BlockPos> keep = new HashSet<>();
        for (JsonElement e : arr(o, "buildings")) {
            JsonObject j = e.getAsJsonObject();
            BlockPos p = pos(j.get("pos"), null);
            if (p == null) {
                throw new IllegalArgumentException("building without pos in colony " + col.id);
            }
            keep.add(p);
            Building b = (Building) col.buildings.computeIfAbsent(p, k -> new Building(col, k));
            b.type = str(j, "type", "residence");
            b.level = (int) num(j, "level", 1);
            b.maxLevel = (int) num(j, "maxLevel", Math.max(5, b.level));
            b.built = bool(j, "built", b.level > 0);
            b.job = j.has("job") ? new JobEntry(str(j, "job", "")) : null;
            b.inventory = b.type.equals("warehouse") ? STOCK.get(col) : null;
            vacancies.put(b, (int) num(j, "vacancies", 0));
        }
        col.buildings.keySet().retainAll(keep);

        // Citizens, by id.
        Set<Integer> ids = new HashSet<>();
        Map<Building, Integer> fileWorkers = new HashMap<>();
        for (JsonElement e : arr(o, "citizens")) {
            JsonObject j = e.getAsJsonObject();
            int id = (int) num(j, "id", 0);
            ids.add(id);
            Citizen c = (Citizen) col.citizens.computeIfAbsent(id, k -> new Citizen(col, k));
            c.name = str(j, "name", "Citizen " + id);
            c.female = bool(j, "female", false);
            c.child = bool(j, "child", false);
            c.jobStatus = JobStatus.valueOf(str(j, "status", "IDLE").toUpperCase(Locale.ROOT));
            c.idleAtJob = bool(j, "idleAtJob", false);
            c.asleep = bool(j, "asleep", false);
            c.happiness = num(j, "happiness", 5.0);
            c.intelligence = (int) num(j, "intelligence", 1);
            c.partner = (int) num(j, "partner", 0);
            JsonArray par = arr(j, "parents");
            c.parents = new Tuple<>(par.size() > 0 ? par.get(0).getAsString() : "",
                    par.size() > 1 ? par.get(1).getAsString() : "");
            ids(arr(j, "children"), c.children);
            ids(arr(j, "siblings"), c.siblings);
            c.activity = str(j, "activity", "");
            BlockPos p = pos(j.get("pos"), null);
            c.entity = null;
            if (p != null) {
                c.lastPosition = p;
                Vec3 at = new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
                c.entity = new AbstractEntityCitizen(level, at, Component.m_237113_(c.name)) { };
            }
            String job = str(j, "job", "");
            Building work = job.isEmpty() ? null : hirer(col, new JobEntry(job));
            if (work != null) {
                fileWorkers.merge(work, 1, Integer::sum);
            }
            if (!job.equals(LAST_FILE.put(c, job))) {
                c.job = job.isEmpty() ? null : new JobEntry(job);
                c.workBuilding = work;
            }
            if (c.workBuilding != null && !col.buildings.containsValue(c.workBuilding)) {
                c.workBuilding = null;
            }
        }
        col.citizens.keySet().retainAll(ids);
        vacancies.forEach((b, v) -> b.capacity = fileWorkers.getOrDefault(b, 0) + v);

        // Work orders: finished or orphaned ones go; an unbuilt building gets its build order.
        col.workOrders.values().removeIf(w -> {
            WorkOrder wo = (WorkOrder) w;
            Building b = wo.building();
            return !col.buildings.containsValue(b)
                    || wo.type() == WorkOrderType.BUILD && b.built
                    || wo.type() == WorkOrderType.UPGRADE && b.level >= wo.to();
        });
        BlockPos builder = builderHut(col);
        for (IBuilding b : col.buildings.values()) {
            if (!b.isBuilt() && !b.hasWorkOrder()) {
                b.requestUpgrade(null, builder);
            }
        }
    }

    private static Building hirer(Colony col, JobEntry job) {
        for (IBuilding b : col.buildings.values()) {
            if (job.equals(((Building) b).job)) {
                return (Building) b;
            }
        }
        return null;
    }

    private static BlockPos builderHut(Colony col) {
        Building b = hirer(col, new JobEntry("builder"));
        return b == null ? null : b.pos;
    }

    private static void ids(JsonArray a, Set<Integer> out) {
        out.clear();
        a.forEach(e -> out.add(e.getAsInt()));
    }

    private static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static String str(JsonObject o, String k, String def) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def;
    }

    private static boolean bool(JsonObject o, String k, boolean def) {
        return o.has(k) ? o.get(k).getAsBoolean() : def;
    }

    private static double num(JsonObject o, String k, double def) {
        return o.has(k) ? o.get(k).getAsDouble() : def;
    }

    private static BlockPos pos(JsonElement e, BlockPos def) {
        if (e == null || !e.isJsonArray()) {
            return def;
        }
        JsonArray a = e.getAsJsonArray();
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }
}
