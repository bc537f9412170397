/*
 * Keeps one process-wide list of recently used emojicons that mirrors itself into the emojicon
 * SharedPreferences file. The list is loaded from a comma-joined string when the singleton is
 * created, and the overridden add, remove(Object) and push paths trim it to maximumSize and write
 * it back synchronously with commit. push moves an emojicon to the front, so index 0 is the newest
 * and trimming removes from the tail; the plain append add instead trims from the head. The last
 * shown page number is stored alongside under its own key.
 */
package com.android.shuguotalk.emojicon;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.shuguotalk.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class EmojiconRecentsManager extends ArrayList<Emojicon> {
    private static final String PREF_RECENTS = "recent_emojis";
    private static final String PREF_PAGE = "recent_page";
    private static EmojiconRecentsManager sInstance;
    private static final Object LOCK = new Object();
    private static int maximumSize = 40;
    private static final String DELIMITER = ",";
    private static final String PREFERENCE_NAME = "emojicon";

    private Context mContext;

    private EmojiconRecentsManager(Context context) {
        // The application context is kept, so the singleton does not hold the caller's Activity.
        mContext = context.getApplicationContext();
        loadRecents();
    }

    public static EmojiconRecentsManager getInstance(Context context){
        if(sInstance == null){
            synchronized (LOCK){
                if(sInstance == null){
                    sInstance = new EmojiconRecentsManager(context);
                }
            }
        }
        return sInstance;
    }

    private SharedPreferences getPreferences(){
        return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private void loadRecents(){
        String recents = getPreferences().getString(PREF_RECENTS, "");
        StringTokenizer tokenizer = new StringTokenizer(recents, DELIMITER);
        while (tokenizer.hasMoreTokens()){
            // Goes through the overridden add, so each token trims from the head and re-saves;
            // StringTokenizer skips empty tokens, so an empty stored string yields an empty list.
            add(Emojicon.fromString(tokenizer.nextToken()));
        }
    }

    @SuppressWarnings("StringBuilderForStringConcatenation")
    private void saveRecents(){
        StringBuilder sb = new StringBuilder();
        for (int i=0, size = size(); i<size; i++){
            sb.append(get(i).getEmojiString());
            if(i<size-1){
                sb.append(DELIMITER);
            }
        }
        // Example: the list A, B, C is stored as A,B,C with no trailing comma.
        getPreferences().edit().putString(PREF_RECENTS, sb.toString()).commit();
    }

    public static void setMaximumSize(int maximumSize) {
        // Static for all instances and not applied to the current list until the next add.
        EmojiconRecentsManager.maximumSize = maximumSize;
    }

    @Override public void add(int index, Emojicon object) {
        super.add(index, object);
        if (index != 0) {
            while(size() > maximumSize){
                super.remove(0);
            }
        } else {
            while(size() > maximumSize){
                // Example: with maximumSize 40 and 41 items after inserting at 0, index 40, the
                // oldest, is dropped.
                super.remove(maximumSize);
            }
        }
        saveRecents();
    }

    @Override public boolean add(Emojicon object) {
        boolean superResult = super.add(object);
        while(size() > maximumSize){
            super.remove(0);
        }
        saveRecents();
        return superResult;
    }

    public int getRecentPage(){
        return getPreferences().getInt(PREF_PAGE, 0);
    }

    public void push(Emojicon emojicon){
        if(this.contains(emojicon)){
            // super.remove skips the save, leaving the single save to add.
            super.remove(emojicon);
        }
        this.add(0, emojicon);
    }

    @Override public boolean remove(Object object) {
        boolean superResult = super.remove(object);
        saveRecents();
        return superResult;
    }

    public void setRecentPage(int page){
        getPreferences().edit().putInt(PREF_PAGE, page).commit();
    }
}
