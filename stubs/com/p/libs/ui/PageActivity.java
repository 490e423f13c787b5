// Stand-in for the base library com.p.libs (ui package) written for this project from its calls;
// not the original.
package com.p.libs.ui;

/**
 * Base for paged screens; it adds nothing to Activity.
 */
public abstract class PageActivity extends Activity {
}
