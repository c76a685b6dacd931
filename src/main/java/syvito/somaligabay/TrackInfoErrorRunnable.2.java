package syvito.somaligabay;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable 
{
	final Audio48802 owner;
	
	TrackInfoErrorRunnable(Audio48802 aOwner)
	{
		this.owner = aOwner;
	}
	@Override
	public final void run()
	{
		// Only removes dialog 3 and shows a toast; no track info fields change.
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
