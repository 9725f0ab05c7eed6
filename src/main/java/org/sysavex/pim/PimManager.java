/*
 * Combines the calendar, contact and address book interfaces into one type for a single
 * implementation to provide.
 */
package org.sysavex.pim;

import org.sysavex.platform.addressbook.AddressBookInterface;
import org.sysavex.platform.calendar.CalendarInterface;
import org.sysavex.platform.contact.ContactInterface;

public interface PimManager extends CalendarInterface, ContactInterface, AddressBookInterface {
}
