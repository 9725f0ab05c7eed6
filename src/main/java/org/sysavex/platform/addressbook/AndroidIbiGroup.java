/*
 * Android-specific group type with no members beyond those of IbiGroup.
 */
package org.sysavex.platform.addressbook;

import org.sysavex.platform.addressbook.data.IbiGroup;

public class AndroidIbiGroup extends IbiGroup {

}
