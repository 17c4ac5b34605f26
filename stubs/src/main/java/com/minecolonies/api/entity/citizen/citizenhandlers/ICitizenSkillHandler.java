// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: a citizen's skill levels.
package com.minecolonies.api.entity.citizen.citizenhandlers;

import com.minecolonies.api.entity.citizen.Skill;

public interface ICitizenSkillHandler {
    int getLevel(Skill skill);
}
