// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: one citizen's data.
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.api.entity.ai.JobStatus;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.entity.citizen.VisibleCitizenStatus;
import com.minecolonies.api.entity.citizen.citizenhandlers.ICitizenHappinessHandler;
import com.minecolonies.api.entity.citizen.citizenhandlers.ICitizenSkillHandler;
import com.minecolonies.api.util.Tuple;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;

/**
 * MineColonies' own ICitizenData declares many more members than the getters listed here.
 */
public interface ICitizenData {
    UUID getUUID();

    int getId();

    String getName();

    boolean isFemale();

    boolean isChild();

    IJob<?> getJob();

    IBuilding getWorkBuilding();

    JobStatus getJobStatus();

    boolean isIdleAtJob();

    boolean isAsleep();

    Optional<AbstractEntityCitizen> getEntity();

    ICitizenHappinessHandler getCitizenHappinessHandler();

    ICitizenSkillHandler getCitizenSkillHandler();

    VisibleCitizenStatus getStatus();

    BlockPos getLastPosition();

    IColony getColony();

    ICitizenData getPartner();

    Tuple<String, String> getParents();

    Set<Integer> getChildren();

    Set<Integer> getSiblings();
}
