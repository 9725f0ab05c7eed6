/*
 * Closed set of exactly two address kinds, HOME and WORK. The private constructor in a final class
 * stops any other instance, so == comparison suffices.
 */
package org.sysavex.platform.addressbook.data;

public final class AddressType
{
   private final int type;
   private static final int HOME_INT = 0;
   private static final int WORK_INT = 1;
   
   public static final AddressType HOME = new AddressType(HOME_INT);
   public static final AddressType WORK = new AddressType(WORK_INT);
   
   private AddressType(int aType)
   {
      type = aType;
   }
}
