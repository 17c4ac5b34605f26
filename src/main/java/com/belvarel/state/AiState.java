/*
 * Holds one citizen's chat memory: a personality text with its hash, three timestamps, a count of
 * ignored initiations, a summary string and an ordered list of turns. toNbt and fromNbt convert
 * all of it to and from a CompoundTag. Callers change the state through the setters and mark
 * methods, and also directly through the list that history() returns.
 */
package com.belvarel.state;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Persisted chat state for one citizen: personality + conversation history. */
public final class AiState {

    /**
     * One history entry. A null speaker is written out as an empty string and read back as null.
     */
    public record Turn(String role, String speaker, String text, long gameTime) {
    }

    /** Citizen UUID. */
    private final UUID uuid;
    /** Last-known name. */
    private String name;

    /**
     * The setters never store null here. hasPersonality also treats a blank value as having no
     * personality.
     */
    private String personality = "";
    private String personalityHash = "";
    /**
     * Long.MIN_VALUE marks "no time recorded". fromNbt restores this marker when a key is missing.
     */
    private long lastTalkGameTime = Long.MIN_VALUE;
    private long lastNpcChatGameTime = Long.MIN_VALUE;
    private long lastInitiateGameTime = Long.MIN_VALUE;
    /** Number of ignored initiations since the last reset. */
    private int ignoredInitiations;
    private String historySummary = "";
    private final List<Turn> history = new ArrayList<>();

    public AiState(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String personality() {
        return personality;
    }

    public boolean hasPersonality() {
        return personality != null && !personality.isBlank();
    }

    /**
     * Null arguments are stored as empty strings, so the getters never return null after this
     * call.
     */
    public void setPersonality(String personality, String hash) {
        this.personality = personality == null ? "" : personality;
        this.personalityHash = hash == null ? "" : hash;
    }

    public String personalityHash() {
        return personalityHash;
    }

    public long lastTalkGameTime() {
        return lastTalkGameTime;
    }

    public void markTalked(long gameTime) {
        this.lastTalkGameTime = gameTime;
    }

    public long lastNpcChatGameTime() {
        return lastNpcChatGameTime;
    }

    public void markNpcChat(long gameTime) {
        this.lastNpcChatGameTime = gameTime;
    }

    public long lastInitiateGameTime() {
        return lastInitiateGameTime;
    }

    public void markInitiate(long gameTime) {
        this.lastInitiateGameTime = gameTime;
    }

    public int ignoredInitiations() {
        return ignoredInitiations;
    }

    /**
     * The counter only ever grows by one and drops back to zero only through clearInitiateIgnored.
     */
    public void markInitiateIgnored() {
        ignoredInitiations++;
    }

    public void clearInitiateIgnored() {
        ignoredInitiations = 0;
    }

    /** After 2 or more ignored initiations, double the quiet interval. */
    public int initiateCooldownMultiplier() {
        return ignoredInitiations >= 2 ? 2 : 1;
    }

    public String historySummary() {
        return historySummary;
    }

    public void setHistorySummary(String historySummary) {
        this.historySummary = historySummary == null ? "" : historySummary;
    }

    /**
     * Returns the live list itself, so anything a caller adds or removes through it changes this
     * state and what toNbt writes.
     */
    public List<Turn> history() {
        return history;
    }

    public void addTurn(String role, String speaker, String text, long gameTime) {
        history.add(new Turn(role, speaker, text, gameTime));
    }

    /** Keep only the most recent {@code maxTurns} pairs (2 entries each). */
    public void trimHistory(int maxTurns) {
        // The limit counts entries, not role-matched pairs, and removal starts at index 0, the
        // oldest entry. Example: maxTurns 3 with 9 entries removes the 3 oldest and keeps 6. A
        // zero or negative maxTurns empties the list.
        int max = Math.max(0, maxTurns) * 2;
        while (history.size() > max) {
            history.remove(0);
        }
    }

    /**
     * The keys written here are the ones fromNbt reads. A null name or speaker is written as an
     * empty string.
     */
    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("uuid", uuid.toString());
        tag.m_128359_("name", name == null ? "" : name);
        tag.m_128359_("personality", personality);
        tag.m_128359_("personalityHash", personalityHash);
        tag.m_128356_("lastTalk", lastTalkGameTime);
        tag.m_128356_("lastNpcChat", lastNpcChatGameTime);
        tag.m_128356_("lastInitiate", lastInitiateGameTime);
        tag.m_128405_("ignoredInitiations", ignoredInitiations);
        tag.m_128359_("historySummary", historySummary);
        ListTag list = new ListTag();
        for (Turn t : history) {
            CompoundTag c = new CompoundTag();
            c.m_128359_("role", t.role());
            c.m_128359_("speaker", t.speaker() == null ? "" : t.speaker());
            c.m_128359_("text", t.text());
            c.m_128356_("t", t.gameTime());
            list.add(c);
        }
        tag.m_128365_("history", list);
        return tag;
    }

    public static AiState fromNbt(CompoundTag tag) {
        UUID uuid;
        try {
            // If the uuid string cannot be parsed, the method returns null instead of throwing, so
            // callers must handle a null result.
            uuid = UUID.fromString(tag.m_128461_("uuid"));
        } catch (Exception e) {
            return null;
        }
        AiState s = new AiState(uuid, tag.m_128461_("name"));
        s.personality = tag.m_128461_("personality");
        s.personalityHash = tag.m_128461_("personalityHash");
        // The contains check lets a missing key restore the "never" marker instead of the long
        // default.
        s.lastTalkGameTime = tag.m_128441_("lastTalk") ? tag.m_128454_("lastTalk") : Long.MIN_VALUE;
        s.lastNpcChatGameTime = tag.m_128441_("lastNpcChat") ? tag.m_128454_("lastNpcChat") : Long.MIN_VALUE;
        s.lastInitiateGameTime = tag.m_128441_("lastInitiate") ? tag.m_128454_("lastInitiate") : Long.MIN_VALUE;
        s.ignoredInitiations = tag.m_128441_("ignoredInitiations") ? tag.m_128451_("ignoredInitiations") : 0;
        s.historySummary = tag.m_128461_("historySummary");
        ListTag list = tag.m_128437_("history", 10); // 10 = CompoundTag
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.m_128728_(i);
            // A blank speaker is read back as null, undoing the empty string that toNbt writes. A
            // speaker that really was blank also comes back as null.
            String speaker = c.m_128461_("speaker");
            s.history.add(new Turn(
                    c.m_128461_("role"),
                    speaker.isBlank() ? null : speaker,
                    c.m_128461_("text"),
                    c.m_128454_("t")));
        }
        return s;
    }
}
