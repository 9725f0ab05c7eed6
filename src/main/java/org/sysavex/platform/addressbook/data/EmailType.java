/*
 * Closed set of exactly two email kinds, HOME and WORK. The private constructor in a final class
 * stops any other instance, so == comparison suffices.
 */
package org.sysavex.platform.addressbook.data;

public final class EmailType
{
   private final int type;
   private static final int HOME_INT = 0;
   private static final int WORK_INT = 1;
  
   public static final EmailType HOME = new EmailType(HOME_INT);
   public static final EmailType WORK = new EmailType(WORK_INT);
   
   private EmailType(int eType)
   {
      type = eType;
   }
}
