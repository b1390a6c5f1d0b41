// Stand-in for the InMobi ad SDK (see com.inmobi.commons.InMobi): why an ad request failed.
package com.inmobi.monetization;

public enum IMErrorCode {
	NO_FILL
}
