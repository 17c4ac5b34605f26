// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: a job kind, known by its translation key.
package com.minecolonies.api.colony.jobs.registry;

public final class JobEntry {
    private final String translationKey;

    /** jobId like "builder" -> key "com.minecolonies.job.builder". */
    public JobEntry(String jobId) {
        this.translationKey = "com.minecolonies.job." + jobId;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobEntry e && e.translationKey.equals(translationKey);
    }

    @Override
    public int hashCode() {
        return translationKey.hashCode();
    }
}
