// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: one citizen's data, happiness and skills.
package com.minecolonies.api.colony.standin;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.entity.ai.JobStatus;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.entity.citizen.Skill;
import com.minecolonies.api.entity.citizen.VisibleCitizenStatus;
import com.minecolonies.api.entity.citizen.citizenhandlers.ICitizenHappinessHandler;
import com.minecolonies.api.entity.citizen.citizenhandlers.ICitizenSkillHandler;
import com.minecolonies.api.util.Tuple;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;

public final class Citizen implements ICitizenData, ICitizenHappinessHandler, ICitizenSkillHandler {
    public final Colony colony;
    public final int id;
    public final UUID uuid;
    public String name = "";
    public boolean female, child, idleAtJob, asleep;
    public JobEntry job;
    public Building workBuilding;
    public JobStatus jobStatus = JobStatus.IDLE;
    public BlockPos lastPosition;
    public AbstractEntityCitizen entity; // null: not loaded
    public double happiness;
    public int intelligence;
    public int partner;                  // citizen id, 0 = none
    public Tuple<String, String> parents = new Tuple<>("", "");
    public final Set<Integer> children = new LinkedHashSet<>();
    public final Set<Integer> siblings = new LinkedHashSet<>();
    public String activity = "";

    public Citizen(Colony colony, int id) {
        this.colony = colony;
        this.id = id;
        // Stable across restarts: derived from colony id + citizen id.
        this.uuid = UUID.nameUUIDFromBytes(("colony-" + colony.id + "-citizen-" + id).getBytes(StandardCharsets.UTF_8));
    }

    @Override public UUID getUUID() { return uuid; }
    @Override public int getId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isFemale() { return female; }
    @Override public boolean isChild() { return child; }
    @Override public IBuilding getWorkBuilding() { return workBuilding; }
    @Override public JobStatus getJobStatus() { return jobStatus; }
    @Override public boolean isIdleAtJob() { return idleAtJob; }
    @Override public boolean isAsleep() { return asleep; }
    @Override public Optional<AbstractEntityCitizen> getEntity() { return Optional.ofNullable(entity); }
    @Override public ICitizenHappinessHandler getCitizenHappinessHandler() { return this; }
    @Override public ICitizenSkillHandler getCitizenSkillHandler() { return this; }
    /**
     * Returns a stored number and ignores both arguments, whereas MineColonies works happiness out
     * from the citizen's modifiers.
     */
    @Override public double getHappiness(IColony colony, ICitizenData citizen) { return happiness; }
    /**
     * Every skill gives the same intelligence value here, whereas MineColonies keeps a separate
     * level for each skill.
     */
    @Override public int getLevel(Skill skill) { return intelligence; }
    @Override public VisibleCitizenStatus getStatus() { return new VisibleCitizenStatus(activity); }
    @Override public BlockPos getLastPosition() { return lastPosition; }
    @Override public IColony getColony() { return colony; }
    @Override public ICitizenData getPartner() { return colony.citizens.get(partner); }
    @Override public Tuple<String, String> getParents() { return parents; }
    @Override public Set<Integer> getChildren() { return children; }
    @Override public Set<Integer> getSiblings() { return siblings; }

    @Override
    public IJob<?> getJob() {
        JobEntry entry = job;
        return entry == null ? null : (IJob<Void>) () -> entry;
    }
}
