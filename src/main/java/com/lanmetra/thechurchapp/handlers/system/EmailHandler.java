package com.lanmetra.thechurchapp.handlers.system;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Opens an email app chooser with a message to the given address.
 *
 */
public class EmailHandler extends NavigationHandler
{
	
	/******************************************************************/
    /* region Attributes */
	
	public static final String PARAM = "param";
	/**
	 * Keys looked up in extras when the matching field is null.
	 */
	public static final String ADDRESS = "address";
	public static final String SUBJECT = "subject";
	public static final String BODY = "body";

    /**
     * The email address of the recipient.
     */
    @Expose
    public String address = null;

    /**
     * The body of the email.
     */
    @Expose
    public String body = null;

    /**
     * The subject line of the email.
     */
    @Expose
    public String subject = null;


    /* end region */
	/******************************************************************/

	/******************************************************************/
    /* region Constructors */
	
	public EmailHandler()
	{
		super();
		type = HandlerType.Email;
	}
	
	
	/* end Constructors region */
	/******************************************************************/

	
	/******************************************************************/
    /* region Opening the handler */
	
	@Override
	public Intent getIntent(Context context)
	{
		
		// fall back to the values from the extras
		if (address == null) address = extras.get(ADDRESS);
		if (address == null) address = extras.get(PARAM);
		// Explicit fields take priority over extras. The fallback value is stored in the field, so
		// later calls reuse it.
		if (body == null) body = extras.get(BODY);
		if (subject == null) subject = extras.get(SUBJECT);
		
		Intent i = null;
		// Without an address no intent is built and null is returned; subject and body may still
		// be null.
		if (address != null)
		{
			i = new Intent(Intent.ACTION_SEND);
			// EXTRA_EMAIL takes an array of recipients, here just one.
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			i.putExtra(Intent.EXTRA_TEXT, body);
			i.setType("plain/text");
			// Wrapped in a chooser titled with the email_chooser string, so the user picks the
			// mail app.
			i = Intent.createChooser(i, TheChurchApp.getAppContext().getString(R.string.email_chooser));
		}

		return i;
	}
		
	/* end Opening the handler region */
	/******************************************************************/
	

	/******************************************************************/
    /* region Parcelable implementation */
	
	@Override
    public void readFromParcel(Parcel in)
	{
		super.readFromParcel(in);
		
		// Must read in the same order writeToParcel writes: address, body, subject, after the
		// superclass fields.
		address = in.readString();
		body = in.readString();
		subject = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		super.writeToParcel(dest, flags);
		
		dest.writeString(address);
		dest.writeString(body);
		dest.writeString(subject);
	}

	@Override
	public boolean hasData()
	{
		// this handler is functional without using data
		// so always return true
		return true;
	}

	/* end Parcelable implementation region */
	/******************************************************************/

}
