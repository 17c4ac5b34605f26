/*
 * Copies one citizen's identity, job, activity flags, mood, intelligence level and last position
 * out of an ICitizenData into final fields, then turns those stored values into text. Instances
 * come only from `of`, because the constructor is private. `of` uses jobNameOf to turn the job
 * into a translated display name. toPromptLine and toStatusLine read only the captured fields, and
 * toStatusLine also goes through isIdle, so the text reflects the citizen as it was when `of` ran.
 */
package com.belvarel.snapshot;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.entity.ai.JobStatus;
import com.minecolonies.api.entity.citizen.Skill;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** Immutable snapshot of one colonist's stats. */
public final class ColonistSnapshot {
    private final UUID uuid;
    private final int citizenId;
    private final String name;
    private final boolean female;
    private final boolean child;
    private final String jobName;
    private final JobStatus jobStatus;
    private final boolean idleAtJob;
    private final boolean asleep;
    private final boolean entityLoaded;
    private final double happiness;
    private final int intelligence;
    private final String status;
    private final BlockPos position;

    /**
     * Only reached through `of`; it just stores each argument in the field of the same name.
     */
    private ColonistSnapshot(UUID uuid, int citizenId, String name, boolean female, boolean child,
                             String jobName, JobStatus jobStatus, boolean idleAtJob, boolean asleep,
                             boolean entityLoaded,
                             double happiness, int intelligence, String status, BlockPos position) {
        this.uuid = uuid;
        this.citizenId = citizenId;
        this.name = name;
        this.female = female;
        this.child = child;
        this.jobName = jobName;
        this.jobStatus = jobStatus;
        this.idleAtJob = idleAtJob;
        this.asleep = asleep;
        this.entityLoaded = entityLoaded;
        this.happiness = happiness;
        this.intelligence = intelligence;
        this.status = status;
        this.position = position;
    }

    /**
     * Each value is read from the citizen once, in argument order. entityLoaded records only
     * whether getEntity() held a value at capture time. The status goes through String.valueOf, so
     * a null status becomes the text "null" rather than failing.
     */
    public static ColonistSnapshot of(ICitizenData citizen) {
        IJob<?> job = citizen.getJob();
        // The job may be absent; jobNameOf deals with that before the constructor call.
        String jobName = jobNameOf(job);
        return new ColonistSnapshot(
                citizen.getUUID(),
                citizen.getId(),
                citizen.getName(),
                citizen.isFemale(),
                citizen.isChild(),
                jobName,
                citizen.getJobStatus(),
                citizen.isIdleAtJob(),
                citizen.isAsleep(),
                citizen.getEntity().isPresent(),
                citizen.getCitizenHappinessHandler().getHappiness(citizen.getColony(), citizen),
                citizen.getCitizenSkillHandler().getLevel(Skill.Intelligence),
                String.valueOf(citizen.getStatus()),
                citizen.getLastPosition()
        );
    }

    /**
     * Returns an empty string when there is no job or the job has no registry entry. Otherwise it
     * passes the entry's translation key through Component.m_237115_ and takes getString. Both
     * text methods treat the empty result as "no job" and print a placeholder word instead.
     */
    private static String jobNameOf(IJob<?> job) {
        if (job == null) {
            return "";
        }
        JobEntry entry = job.getJobRegistryEntry();
        return entry == null ? "" : Component.m_237115_(entry.getTranslationKey()).getString();
    }

    /** True when the colonist is awake and its job status is idle. */
    public boolean isIdle() {
        // Sleep is checked first, so a sleeping colonist never counts as idle even if its status
        // is IDLE. The separate idleAtJob flag is not consulted here.
        if (asleep) {
            return false;
        }
        return jobStatus == JobStatus.IDLE;
    }

    /** Single-line, labelled description for the prompt. */
    public String toPromptLine() {
        // Fields are joined as label=value pairs separated by "; " in a fixed order. The child
        // flag and the coordinates are added only when they apply, so the line's length varies.
        StringBuilder sb = new StringBuilder(128);
        sb.append("姓名=").append(name)
          .append("; 性别=").append(female ? "女" : "男")
          .append("; 职业=").append(jobName.isEmpty() ? "无" : jobName)
          .append("; 工作状态=").append(jobStatus == null ? "未知" : jobStatus.name())
          .append("; 空闲=").append(idleAtJob ? "是" : "否")
          .append("; 睡眠中=").append(asleep ? "是" : "否")
          .append("; 心情=").append(String.format("%.1f", happiness))
          .append("; 智力=").append(intelligence)
          .append("; 当前行为=").append(status);
        if (child) {
            sb.append("; 儿童=是");
        }
        // Without a position the coordinates are left out entirely. Otherwise the three values
        // from m_123341_, m_123342_ and m_123343_ are joined with commas.
        if (position != null) {
            sb.append("; 坐标=").append(position.m_123341_()).append(',')
              .append(position.m_123342_()).append(',')
              .append(position.m_123343_());
        }
        return sb.toString();
    }

    /** Short status line: job, busy state, sleep and mood. */
    public String toStatusLine() {
        // Example: no job, awake, status IDLE, happiness 5 gives "无业 · 空闲中 · 心情 5.0". Mood always
        // uses one decimal place.
        StringBuilder sb = new StringBuilder(48);
        sb.append(jobName.isEmpty() ? "无业" : jobName).append(" · ")
          .append(isIdle() ? "空闲中" : "正忙");
        if (asleep) {
            sb.append(" · 睡梦中");
        }
        sb.append(" · 心情 ").append(String.format("%.1f", happiness));
        return sb.toString();
    }

    /**
     * Only these six fields have accessors. The other captured values reach callers only through
     * the two text methods and isIdle.
     */
    public UUID uuid() {
        return uuid;
    }

    public int citizenId() {
        return citizenId;
    }

    public String name() {
        return name;
    }

    public boolean entityLoaded() {
        return entityLoaded;
    }

    public BlockPos position() {
        return position;
    }

    public boolean asleep() {
        return asleep;
    }
}
