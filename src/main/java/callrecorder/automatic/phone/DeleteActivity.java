/*
 * Lists every incoming and outgoing recording so the user can select several and delete them
 * together. The activity merges the two shared AppData lists into one sorted copy, and the nested
 * adapter renders it. Tapping a row toggles its Recording in mChecked and redraws all rows. The
 * delete menu action asks for confirmation, then removes the checked recordings from the AppData
 * lists and the displayed list and deletes their files on a background thread. The adapter reads
 * mChecked, mAppData and mDateFormat straight from the enclosing activity.
 */
package callrecorder.automatic.phone;

import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class DeleteActivity extends BaseActivity
{
    AppData mAppData;
    /**
     * Sorted copy of the incoming and outgoing lists. It is the same object the adapter holds as
     * mRecordings, so removing from it changes what the list shows.
     */
    ArrayList<Recording> mItemsList;
    RecyclerView mRecyclerView;
    SimpleRecyclerAdapter mAdapter;
    SimpleDateFormat mDateFormat;
    /**
     * Recordings selected for deletion. Row clicks add and remove entries, and deleteSelected
     * empties it. contains and remove go through Recording's equals.
     */
    ArrayList<Recording> mChecked;

    public DeleteActivity()
    {
        // Renders a 12-hour time with an AM/PM marker, then the day of month and the abbreviated
        // month name, in the default locale.
        mDateFormat = new SimpleDateFormat("h:mm a dd MMM");
        mChecked = new ArrayList<>();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete);
        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            // After handling delete, the case breaks and falls through to the superclass result.
            // Home returns true directly.
            case R.id.action_delete:
                // With nothing selected, a toast prompts the user instead of opening the
                // confirmation dialog.
                if(mChecked.size() > 0)
                {
                    confirmDelete();
                }
                else
                {
                    Toast.makeText(this, getString(R.string.select_item), Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_delete, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void init()
    {
        Toolbar tb = findViewById(R.id.toolbar);
        // The toolbar must be installed as the support action bar before getSupportActionBar is
        // called, or that call has no bar to return.
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mRecyclerView = findViewById(R.id.items_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAppData = AppData.getInstance();
        // A fresh list, so sorting here does not reorder the AppData lists themselves.
        mItemsList = new ArrayList<>();
        mItemsList.addAll(mAppData.mIncomingCalls);
        mItemsList.addAll(mAppData.mOutGoingCalls);
        Collections.sort(mItemsList, new MainActivity.TimeComparator());
        mAdapter = new SimpleRecyclerAdapter();
        mAdapter.mRecordings = mItemsList;
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Returns the duration metadata in milliseconds. It returns 0 when the source cannot be opened
     * or the value is missing or not numeric, because parseLong on null throws and the broad catch
     * absorbs it. It reads the file synchronously on the calling thread.
     */
    public static long getRecordingLength(String uriOfFile)
    {
        long duration = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try
        {
            mmr.setDataSource(uriOfFile);
            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Long.parseLong(durationStr);
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // release() declares IOException on newer platforms.
            try
            {
                mmr.release();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        return duration;
    }

    private void confirmDelete()
    {
        // The positive button runs deleteSelected. The cancel listener does nothing, so the
        // selection stays as it was.
        showError(null, getString(R.string.confirm_multiple_delete), getString(R.string.option_delete), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        deleteSelected();
                    }
                }, getString(android.R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {

                    }
                });
    }

    private void deleteSelected()
    {
        // Each selected recording is removed from every shared AppData list it might be in, and
        // from the displayed list.
        for(Recording rec : mChecked)
        {
            mAppData.mIncomingCalls.remove(rec);
            mAppData.mOutGoingCalls.remove(rec);
            mAppData.mStarredCalls.remove(rec);
            mItemsList.remove(rec);
        }
        // Copied before mChecked is cleared, so the background thread works on its own list while
        // the UI shows no rows checked.
        final ArrayList<Recording> del = new ArrayList<>();
        del.addAll(mChecked);
        mChecked.clear();
        mAdapter.notifyDataSetChanged();
        // Delete the files off the UI thread
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                for(Recording rec: del)
                {
                    // The boolean result of delete is ignored. The in-memory lists have already
                    // dropped the recording even if its file remains.
                    rec.mFile.delete();
                }
                super.run();
            }
        };
        thread.start();
        // Shown as soon as the thread starts, before the files have actually been deleted.
        Toast.makeText(this, getString(R.string.items_deleted), Toast.LENGTH_SHORT).show();
    }

    class SimpleRecyclerAdapter extends RecyclerView.Adapter<ItemHolder>
    {
        ArrayList<Recording> mRecordings;

        boolean mIncomingAdapter = true;


        public SimpleRecyclerAdapter()
        {

        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recording_delete, parent, false);
            ItemHolder viewHolder = new ItemHolder(view);
            // The clicked Recording comes from the tag set in onBindViewHolder, so one listener
            // per holder stays correct as holders are recycled. notifyDataSetChanged rebinds every
            // row so the checkbox icons match mChecked.
            view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Recording rec = (Recording) view.getTag();
                        if(mChecked.contains(rec))
                        {
                            mChecked.remove(rec);
                        }
                        else
                        {
                            mChecked.add(rec);
                        }
                    mAdapter.notifyDataSetChanged();
                    }
                });
            
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position)
        {
            Recording rec = mRecordings.get(position);
            // The click listener later reads this tag to know which recording the row currently
            // shows.
            holder.mRoot.setTag(rec);
            // Falls back to the phone number when the recording has no contact name.
            if(TextUtils.isEmpty(rec.mName))
            {
                holder.mNameNumber.setText(rec.mNumber);
            }
            else
            {
                holder.mNameNumber.setText(rec.mName);
            }
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(rec.mTimeStamp);
            // Runs on every bind, on the main thread, and writes the result back into the
            // Recording.
            rec.mDuration = getRecordingLength(rec.mFile.getAbsolutePath());

            // Example: 125000 ms gives toMinutes 2 and toSeconds 125, and 125 - 120 = 5, so the
            // text is "2 min, 5 sec". In the else branch 45000 ms gives 45 - 0, so the text is "45
            // sec".
            if(rec.mDuration > 60000L)
            {
                rec.mDurationString = String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes(rec.mDuration), TimeUnit.MILLISECONDS.toSeconds(rec.mDuration)-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(rec.mDuration)));
            }
            else
            {
                rec.mDurationString = String.format("%d sec", TimeUnit.MILLISECONDS.toSeconds(rec.mDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(rec.mDuration))) ;
            }

            if(rec.mIncoming)
            {
                holder.mInout.setImageResource(R.drawable.incoming);
            }
            else
            {
                holder.mInout.setImageResource(R.drawable.outgoing);
            }

            holder.mTime.setText(mDateFormat.format(cal.getTime()) + " - " + rec.mDurationString);
            holder.mNoteIndicator.setTag(rec);

            if(TextUtils.isEmpty(rec.mNote))
            {
                holder.mNoteIndicator.setVisibility(View.INVISIBLE);
            }
            else
            {
                holder.mNoteIndicator.setVisibility(View.VISIBLE);
            }

            // Backup status is matched by the file's name, not its full path.
            if(mAppData.mBackupList.contains(rec.mFile.getName()))
            {
                holder.mUploadIndicator.setImageResource(R.drawable.uploaded);
            }
            else
            {
                holder.mUploadIndicator.setImageResource(R.drawable.upload);
            }

            if(rec.mPhotoUri == null)
            {
                holder.mContactImage.setImageResource(R.drawable.contact);
            }
            else
            {
                // Picasso loads the contact photo at 100x100 and crops it to a circle with the
                // project's transform.
                Picasso.with(DeleteActivity.this).load(rec.mPhotoUri).resize(100, 100).transform(new Utils.CircleTransform()).into(holder.mContactImage);
            }

            // Every row is rebound after each click, so this always reflects the current
            // selection.
            if(mChecked.contains(rec))
            {
                holder.mCheck.setImageResource(R.drawable.ic_check_box_white_24dp);
            }
            else
            {
                holder.mCheck.setImageResource(R.drawable.ic_check_box_outline_blank_white_24dp);
            }

            holder.mNote.setText(rec.mNote);
        }

        @Override
        public int getItemCount()
        {
            // A null list shows as empty.
            return mRecordings == null ? 0 : mRecordings.size();
        }
    }

    /**
     * Caches the child views of the recording_delete layout so binding does not repeat the
     * findViewById lookups.
     */
    class ItemHolder extends RecyclerView.ViewHolder
    {
        public TextView mNote;
        public TextView mNameNumber;
        public TextView mTime;
        public ImageView mContactImage;
        public ImageView mInout;
        public ImageView mNoteIndicator;
        public ImageView mUploadIndicator;
        public ImageView mCheck;
        /**
         * The row's root view, which carries the Recording tag and the click listener.
         */
        View mRoot;

        public ItemHolder(View itemView)
        {
            super(itemView);
            mRoot = itemView;
            mNote = itemView.findViewById(R.id.note_content);
            mNameNumber = itemView.findViewById(R.id.name);
            mTime = itemView.findViewById(R.id.time);
            mContactImage = itemView.findViewById(R.id.contact);
            mInout = itemView.findViewById(R.id.inout);
            mNoteIndicator = itemView.findViewById(R.id.note_indicator);
            mUploadIndicator = itemView.findViewById(R.id.upload_indicator);
            mCheck = itemView.findViewById(R.id.check);
        }
    }
}
