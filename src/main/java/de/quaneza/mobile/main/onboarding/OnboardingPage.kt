/*
 * Describes one onboarding page by drawable and string resource ids; description defaults to 0
 * when left out.
 */
package de.quaneza.mobile.main.onboarding

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

class OnboardingPage(@DrawableRes val image: Int,
                     @StringRes val title: Int,
                     @StringRes val description: Int = 0)
