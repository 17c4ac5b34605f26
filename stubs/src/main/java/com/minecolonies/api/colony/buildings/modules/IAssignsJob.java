// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: a building module that hires citizens for one job.
package com.minecolonies.api.colony.buildings.modules;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.jobs.registry.JobEntry;

public interface IAssignsJob {
    boolean isFull();

    boolean assignCitizen(ICitizenData citizen);

    JobEntry getJobEntry();
}
