/*
 * Defines the three fixed rewards (eat, move and mind) as icon, title, subtitle and link
 * resources.
 */
package de.quaneza.mobile.healthx

import de.quaneza.mobile.R

/**
 * The getter calls buildRewards on every access, so each read returns a new list.
 */
internal val rewards: List<Reward>
  get() = buildRewards()

private fun buildRewards(): List<Reward> = listOf(
    Reward(R.drawable.ic_health_x_reward_eat, R.string.HealthX_Member_Reward_Eat_Title,
        R.string.HealthX_Member_Reward_Eat_Subtitle, R.string.HealthX_Url_Reward_Eat),
    Reward(R.drawable.ic_health_x_reward_move, R.string.HealthX_Member_Reward_Move_Title,
        R.string.HealthX_Member_Reward_Move_Subtitle, R.string.HealthX_Url_Reward_Move),
    Reward(R.drawable.ic_health_x_reward_mind, R.string.HealthX_Member_Reward_Mind_Title,
        R.string.HealthX_Member_Reward_Mind_Subtitle, R.string.HealthX_Url_Reward_Mind)
)
