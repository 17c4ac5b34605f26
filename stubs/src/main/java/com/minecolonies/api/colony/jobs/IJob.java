// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: a citizen's job.
package com.minecolonies.api.colony.jobs;

import com.minecolonies.api.colony.jobs.registry.JobEntry;

public interface IJob<AI> {
    JobEntry getJobRegistryEntry();
}
