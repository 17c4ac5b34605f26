package com.belvarel.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** World-wide SavedData storing {@link AiState} per citizen UUID. */
public final class AiStateStore extends SavedData {

    public static final String DATA_NAME = "belvarel_ai_states";
    /** Ticks in one in-game day (minecraft day = 24000 ticks). */
    public static final long TICKS_PER_DAY = 24000L;

    private final Map<UUID, AiState> states = new HashMap<>();
    /** Rolling log of colony events. */
    private final List<ColonyEvent> events = new ArrayList<>();
    /** Whether the one-time backend hint was shown. */
    private boolean backendHintShown;

    public record ColonyEvent(long gameTime, String colonyName, String text) {
    }

    public AiStateStore() {
    }

    /** Load (or create) the store for the given server's overworld data storage. */
    public static AiStateStore get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(AiStateStore::load, AiStateStore::new, DATA_NAME);
    }

    public static AiStateStore load(CompoundTag tag) {
        AiStateStore store = new AiStateStore();
        store.backendHintShown = tag.m_128471_("backendHintShown");
        ListTag list = tag.m_128437_("states", 10); // 10 = CompoundTag
        for (int i = 0; i < list.size(); i++) {
            AiState s = AiState.fromNbt(list.m_128728_(i));
            if (s != null) {
                store.states.put(s.uuid(), s);
            }
        }
        ListTag ev = tag.m_128437_("events", 10);
        for (int i = 0; i < ev.size(); i++) {
            CompoundTag c = ev.m_128728_(i);
            store.events.add(new ColonyEvent(
                    c.m_128454_("t"), c.m_128461_("colony"), c.m_128461_("text")));
        }
        return store;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (AiState s : states.values()) {
            list.add(s.toNbt());
        }
        tag.m_128365_("states", list);
        tag.m_128379_("backendHintShown", backendHintShown);
        ListTag ev = new ListTag();
        for (ColonyEvent e : events) {
            CompoundTag c = new CompoundTag();
            c.m_128356_("t", e.gameTime());
            c.m_128359_("colony", e.colonyName() == null ? "" : e.colonyName());
            c.m_128359_("text", e.text() == null ? "" : e.text());
            ev.add(c);
        }
        tag.m_128365_("events", ev);
        return tag;
    }

    public boolean backendHintShown() {
        return backendHintShown;
    }

    public void markBackendHintShown() {
        if (!backendHintShown) {
            backendHintShown = true;
            m_77762_();
        }
    }

    public AiState get(UUID uuid) {
        return states.get(uuid);
    }

    /** Return the state for this uuid, creating (and dirtying) it if missing. */
    public AiState getOrCreate(UUID uuid, String name) {
        AiState s = states.get(uuid);
        if (s == null) {
            s = new AiState(uuid, name);
            states.put(uuid, s);
            m_77762_();
        } else if (name != null && !name.equals(s.name())) {
            s.setName(name);
            m_77762_();
        }
        return s;
    }

    public Collection<AiState> all() {
        return states.values();
    }

    public int size() {
        return states.size();
    }

    /**
     * Drop states whose citizen UUID is not in {@code alive}.
     *
     * @return number of state entries removed
     */
    public int prune(Set<UUID> alive) {
        int before = states.size();
        states.keySet().removeIf(u -> !alive.contains(u));
        int removed = before - states.size();
        if (removed > 0) {
            m_77762_();
        }
        return removed;
    }

    /** Mark this data dirty so it is persisted (callers mutate states in place). */
    public void touch() {
        m_77762_();
    }

    /** Append an event to the ring buffer (oldest evicted past {@code maxKept}). */
    public void addEvent(ColonyEvent event, int maxKept) {
        if (event == null) {
            return;
        }
        events.add(event);
        int max = Math.max(1, maxKept);
        while (events.size() > max) {
            events.remove(0);
        }
        m_77762_();
    }

    /** Most recent events for one colony (or all colonies when {@code colonyName} is null or blank), newest last. */
    public List<ColonyEvent> recentEvents(String colonyName, int limit) {
        List<ColonyEvent> filtered = new ArrayList<>(events.size());
        for (ColonyEvent e : events) {
            if (colonyName == null || colonyName.isBlank() || colonyName.equals(e.colonyName())) {
                filtered.add(e);
            }
        }
        int from = Math.max(0, filtered.size() - Math.max(0, limit));
        return new ArrayList<>(filtered.subList(from, filtered.size()));
    }
}
