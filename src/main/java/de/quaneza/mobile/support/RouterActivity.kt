package de.quaneza.mobile.support

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.RestrictTo
import androidx.appcompat.app.AppCompatActivity
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction

/**
 * Hosts a [Controller] in a [Router] based [Activity] for tests.
 */

@RestrictTo(RestrictTo.Scope.TESTS)
class RouterActivity : AppCompatActivity() {

  private lateinit var router: Router

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val testRoot = FrameLayout(this)
    testRoot.layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    )
    testRoot.setId(View.generateViewId())
    this.setContentView(testRoot)

    // savedInstanceState is passed so a recreated activity restores the controller stack into this
    // container.
    router = Conductor.attachRouter(this, testRoot, savedInstanceState)
  }

  /**
   * Push a new [Controller] to the [router].
   *
   * @param controller The [Controller] to be put in the UI.
   */

  fun pushController(controller: Controller) {
    // router is assigned in onCreate, so calling this earlier throws
    // UninitializedPropertyAccessException.
    router.setRoot(RouterTransaction.with(controller))
  }

}
