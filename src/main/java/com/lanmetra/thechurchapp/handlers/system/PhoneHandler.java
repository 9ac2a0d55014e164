package com.lanmetra.thechurchapp.handlers.system;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Handler to call a phone number using the default dialing app.
 *
 *
 */
public class PhoneHandler extends NavigationHandler
{
	
	/******************************************************************/
    /* region Attributes */

    /**
     * Parameter designed to hold phone number
     */
    public static final String PARAM = "param";
    /**
     * Preferred extras key; PARAM is the older key and is only checked when this one is absent.
     */
    public static final String NUMBER = "number";

    /**
     * Phone number
     */
    @Expose
    public String number = null;

    /* end region */
	/******************************************************************/


	/******************************************************************/
    /* region Constructors */
	
	public PhoneHandler()
	{
		super();
		type = HandlerType.Phone;
	}
	
	/* end constructors region */
	/******************************************************************/
	
	
	/******************************************************************/
    /* region Opening the handler */

    /** parse number from the extras with support for backward compatibility */
    private void parseExtras()
    {
        // backward compatibility to support "param"
        if (number == null) number = extras.get(NUMBER);
        // When both keys are present, the NUMBER value wins.
        if (number == null) number = extras.get(PARAM);
    }

    @Override
	public Intent getIntent(Context context)
	{

        parseExtras();

		Intent intent = null;
		// Without a number this returns null instead of an intent.
		if (number != null)
		{
            // strip out any characters but digits and "+"
            number = number.replaceAll("[^0-9+]", "");

            // Only digits and "+" are left by this point, so "(555) 123-4567" dials "5551234567",
            // "+44 20 7946 0958" dials "+442079460958", and input with no digits yields "tel:".
            intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + number));
		}
		
		return intent;
	}
	
	/* end opening the handler region */
	/******************************************************************/
	

	/******************************************************************/
    /* region Parcelable implementation */
	
	@Override
    public void readFromParcel(Parcel in)
	{
		super.readFromParcel(in);
		// Reads the single field written after the superclass fields in writeToParcel.
		number = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		super.writeToParcel(dest, flags);

        // Resolves the extras fallback first, so the parceled number includes it; this also stores
        // the result in the field.
        parseExtras();
        dest.writeString(number);
	}

	@Override
	public boolean hasData()
	{
		// even if the data is null, the handler is still functional since it is simply
		// opening the phone app
		// so always return true
		return true;
	}

	/* end parcelable implementation region */
	/******************************************************************/
}
