/*
 * Answers every fragment request, whatever class name is asked for, with a new r_2 built from the
 * given GiniHealth instance.
 */
package de.quaneza.mobile.main.documents.payment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import net.melviren.android.health.sdk.GiniHealth
import net.melviren.android.health.sdk.review.r_2

class PaymentFragmentFactory(private val giniBusiness: GiniHealth) : FragmentFactory() {
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
        return r_2(giniBusiness)
    }
}
