// Stand-in for the app's ad formats: this build has no ad network and shows no ad.
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

public class AdFormat
{
	public enum Placement
	{
		DEFAULT
	}
}
