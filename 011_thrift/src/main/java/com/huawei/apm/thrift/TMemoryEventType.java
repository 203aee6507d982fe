/*
 * Maps three memory event kinds to fixed integer codes 0, 1 and 2 for Thrift; findByValue turns a
 * code back into its constant and returns null for any other value.
 */
package com.huawei.apm.thrift;

import org.apache.thrift.TEnum;

public enum TMemoryEventType
  implements TEnum
{
  RESET(0),


  WARNING(1),


  NO_CHANGE(2);

  private final int value;

  private TMemoryEventType(int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return value; }

  public static TMemoryEventType findByValue(int value) {
    switch (value) {
    case 0:
      return RESET;
    case 1:
      return WARNING;
    case 2:
      return NO_CHANGE;
    }
    return null;
  }
}
