// Stand-in for the support library's AppCompatActivity, which no reachable registry serves: the
// platform Activity under the same name. Every member DetailActivity calls is the platform's.
package android.support.v7.app

import android.app.Activity

/**
 * Unlike the support library's class, adds nothing to Activity.
 */
open class AppCompatActivity : Activity()
