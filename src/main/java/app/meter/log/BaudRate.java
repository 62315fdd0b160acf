/*
 * Enumerates four serial line speeds, each holding its rate in bits per second, and serves them as
 * radio-list items through a string resource id; byString parses the same decimal text that
 * toString produces.
 */
package app.meter.log;

import com.obronex.sonoapp.R;

import com.obronex.sonoapp.activity.configure.dialog.RadioListDialog.RadioItem;

public enum BaudRate implements RadioItem {
  RATE300(300), RATE2400(2400), RATE4800(4800), RATE9600(9600);

  private final int value;

  BaudRate(int value) {
	this.value = value;
  }

  /**
   * Matches the exact decimal text; any other string, empty included, falls back to RATE2400,
   * while null throws NullPointerException from the string switch.
   */
  public static BaudRate byString(String value) {
	switch (value) {
	  case "300":
		return RATE300;
	  case "2400":
		return RATE2400;
	  case "4800":
		return RATE4800;
	  case "9600":
		return RATE9600;
	  default:
		return RATE2400;
	}
  }

  public int getValue() {
	return value;
  }

  @Override
  public int getLocalizedName() {
	int nRes = 0;
	switch (this) {
	  case RATE300:
		nRes = R.string.activity_configure_communication_setup_300;
		break;
	  case RATE2400:
		nRes = R.string.activity_configure_communication_setup_2400;
		break;
	  case RATE4800:
		nRes = R.string.activity_configure_communication_setup_4800;
		break;
	  case RATE9600:
		nRes = R.string.activity_configure_communication_setup_9600;
		break;
	}
	return nRes;
  }

  @Override
  public String toString() {
	String res = "-";
	if (this == RATE300)
	  res = "300";
	else if (this == RATE2400)
	  res = "2400";
	else if (this == RATE4800)
	  res = "4800";
	else if (this == RATE9600)
	  res = "9600";
	return res;
  }
}
