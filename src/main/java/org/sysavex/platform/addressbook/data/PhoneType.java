/*
 * Closed set of five phone kinds: HOME, MOBILE, WORK, FAX and OTHER. Each holds a distinct int
 * from 0 to 4. The private constructor in a final class means no other instance can exist, so
 * identity comparison with == is enough.
 */
package org.sysavex.platform.addressbook.data;

public final class PhoneType
{
   private final int type;
   private static final int HOME_INT = 0;
   private static final int MOBILE_INT = 1;
   private static final int WORK_INT = 2;
   private static final int FAX_INT = 3;
   private static final int OTHER_INT = 4;
   
   public static final PhoneType HOME = new PhoneType(HOME_INT);
   public static final PhoneType MOBILE = new PhoneType(MOBILE_INT);
   public static final PhoneType WORK = new PhoneType(WORK_INT);
   public static final PhoneType FAX = new PhoneType(FAX_INT);
   public static final PhoneType OTHER = new PhoneType(OTHER_INT);
   
   private PhoneType(int type)
   {
      this.type = type;
   }
}
