/*
 * Package-private alias for ViewPager's page-change listener that adds no members.
 */
package velverix.context.ui;

import android.support.v4.view.ViewPager;

interface PageChangeCallback extends ViewPager.OnPageChangeListener {
}
