package de.quaneza.mobile.data.healthprompt;

import androidx.annotation.m0;

import de.quaneza.mobile.data.timeline.TimelineItem;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * A list of health prompts shown as one timeline item of type HEALTH_PROMPTS.
 */
public class HealthPromptList extends LinkedList<HealthPrompt> implements TimelineItem, Serializable {

    public HealthPromptList() {}

    /**
     * Copies the elements of the given list in their order.
     */
    public HealthPromptList(@m0 HealthPromptList prompts) {
        super(prompts);
    }

    @Override
    @m0
    public TimelineItemType getType() {
        return TimelineItemType.HEALTH_PROMPTS;
    }

}
