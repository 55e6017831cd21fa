/*
 * A list of health prompts that also acts as one timeline item, so a whole group of prompts takes
 * a single HEALTH_PROMPTS entry in the timeline.
 */
package de.quaneza.mobile.data.healthprompt;

import androidx.annotation.NonNull;

import de.quaneza.mobile.data.timeline.TimelineItem;

import java.io.Serializable;
import java.util.LinkedList;

public class HealthPromptList extends LinkedList<HealthPrompt> implements TimelineItem, Serializable {

    public HealthPromptList() {}

    public HealthPromptList(@NonNull HealthPromptList prompts) {
        super(prompts);
    }

    @Override
    @NonNull
    public TimelineItemType getType() {
        return TimelineItemType.HEALTH_PROMPTS;
    }

}
