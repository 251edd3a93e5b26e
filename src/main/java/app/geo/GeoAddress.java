/*
 * Holds one resolved location as strings plus an integer type, and flattens it into one string for
 * storage.
 */
package app.geo;

public class GeoAddress
{
	public String	mFormattedAddress = "";
	public String	mShortFormattedAddress = "";
	public String	mLat = "";
	public String	mLon = "";
	public String	mCountry = "";
	public String	mCountryCode = "";
	public String	mTimeZone = "";
	public String	mGeoID = "";
	public int		mType;

	// Fields joined with the broken-bar separator for storage
	public String getAddressToSave()
	{
		// Field order is type, address, lat, lon, country code, country, time zone; the short
		// address and geo ID are not saved.
		return mType+"¦"+mFormattedAddress+"¦"+mLat+"¦"+mLon+"¦"+mCountryCode+"¦"+mCountry+"¦"+mTimeZone;
	}
}
