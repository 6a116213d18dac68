/*
 * Shows one post's comments in a web view and lets the user send a new comment. onCreate copies
 * the shared drawer menu and sets up the toolbar and web view. It then looks up the post by the id
 * in the intent and starts loadComments. loadComments fetches comment HTML on a background thread,
 * then on the UI thread either renders it or shows the empty text, and in both cases creates a
 * fresh Comment bound to the post. The send button works only once that Comment exists and some
 * text is typed. A dialog collects the name and email, submits the comment, stores the author and
 * reloads the list.
 */
package com.zalverel.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.zalverel.object.Comment;
import com.zalverel.object.Post;
import com.zalverel.object.User;
import com.zalverel.tools.MLWebViewWithLoading;
import com.zalverel.tools.ZalverelAPI;
import com.zalverel.tools.ZalverelWebViewClient;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.ToolbarUtils;
import com.zalverel.tools.Utils;

import java.util.Date;

import zalverel.android.arfahrerlager.R;

public class CommentActivity extends DrawerFragmentActivity{
    /**
     * Created while the activity is being built on the main thread, so runnables posted to it run
     * on the UI thread; the background load and the page-finished scroll both go through it.
     */
    private final Handler uiHandler = new Handler();
    private MLWebViewWithLoading webview_comments;
    private TextView txt_nothing;
    private Post post;
    /**
     * Draft for the next submission; it stays null until the first loadComments result reaches the
     * UI thread, which is what keeps the send button inactive, and every reload replaces it.
     */
    private Comment comment;
    private EditText txt_comment;
	private Button btn_send;
	
	private MySharedPreferences preferences;
	private User user = new User();
	private ZalverelAPI api = new ZalverelAPI();
	private InputMethodManager inputManager;
	private ScrollView mScrollView;
	/**
	 * Set on the UI thread by the runnable a load posts, to the fetch of that load, which it shows.
	 */
	private String comments;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        
        navigationView = findViewById(R.id.navigationView);
        Menu naviMenu = navigationView.getMenu();
        
        // Utils.menu is the clone built by setupNavigationDrawer; when it is null the drawer keeps
        // its layout menu, and when set only group, id, order, title and intent are copied over.
        if(Utils.menu != null) {
              
              naviMenu.clear();
              
              for(int i=0;i<Utils.menu.size();i++) {
                    
                    MenuItem menuItem =  Utils.menu.getItem(i);
                    MenuItem m_item = naviMenu.add(menuItem.getGroupId(), menuItem.getItemId(), menuItem.getOrder(), menuItem.getTitle());  
                    m_item.setIntent(menuItem.getIntent());
              }
        }
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
 
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        
        ToolbarUtils.setBackgroundColor(this, toolbar);
        
        mScrollView = findViewById(R.id.scroll);
        
        txt_nothing = findViewById(R.id.txt_nothing);
        txt_comment = findViewById(R.id.txt_comment);
        
        webview_comments = findViewById(R.id.webview_comments);
        
        ZalverelWebViewClient client = new ZalverelWebViewClient(this, webview_comments.getWebView()) {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// The scroll is posted with a 500 ms delay rather than done inside the callback,
				// so it happens after the finished page has had time to lay out; it then scrolls
				// to the end of the scroll view's content.
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mScrollView.smoothScrollTo(0, mScrollView.getChildAt(0).getBottom());
					}
				}, 500);
			}
        };
		
		webview_comments.setup(this, client);
		webview_comments.enableProgress(true);
		webview_comments.setAllowOpenBrowserActivity(true);
		webview_comments.getSettings().setDefaultTextEncodingName("utf-8");
        
        /** Get post from extra **/
        post = api.getPost(getIntent().getIntExtra("post", 0));
        // A post the site did not send leaves nothing to show or comment on: the screen closes with
        // the same message the article's button gives offline.
        if (post == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        preferences = new MySharedPreferences(getApplicationContext());
        // The loader reads post on another thread, so post must already be assigned above; a delay
        // of 0 means the fetch starts at once.
        loadComments(0);
        
        // The count comes from the fetched post, so for comments_count 3 the title reads "3"
        // followed by the comments title string.
        ToolbarUtils.setTitle(this, toolbar, post.comments_count + " " + getString(R.string.title_comments));
        inputManager = (InputMethodManager) 
        getSystemService(Context.INPUT_METHOD_SERVICE); 

        btn_send = findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both checks are needed: empty text only refocuses the field, and a null comment
				// means no load has finished yet.
				if(txt_comment.getText().length() > 0 && comment != null){
					
					// Content goes onto the draft before the dialog opens, so a cancelled dialog
					// leaves it there until the next reload replaces the draft.
					comment.setContent(txt_comment.getText().toString());
					AlertDialog.Builder dialog_comment = new AlertDialog.Builder(CommentActivity.this);
					final View alertDialogView  = LayoutInflater.from(CommentActivity.this).inflate(R.layout.dialog_comment, null);
					final EditText txt_name = alertDialogView.findViewById(R.id.txt_name);
					final EditText txt_email = alertDialogView.findViewById(R.id.txt_email);

					// Prefills the dialog with the last author stored at the preferences save
					// below, so repeat posters only confirm.
					user = preferences.getUserPreferences();
					
					txt_name.setText(user.getName());
					txt_email.setText(user.getEmail());
					
					dialog_comment.setView(alertDialogView).setTitle(getResources().getString(R.string.msg_comment))
					.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, int id) {
								dialog.dismiss();
								
								// The author is built from whatever the fields hold at confirm
								// time, not from the stored user.
								comment.setAuthor(new User(txt_name.getText().toString(), txt_email.getText().toString()));
								comment.setDate_time(new Date());
								// After submitting, the field is cleared and loadComments swaps in
								// a new draft, so the next send never reuses this Comment.
								api.addComment(comment);
								txt_comment.setText("");
								
						    	// The keyboard is hidden only while it is accepting text.
						    	if(inputManager.isAcceptingText())
						    		inputManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);

						        preferences.setPreferencesProfile(comment.getAuthor());
							   		
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_comment_sent), Toast.LENGTH_LONG).show();
								loadComments(0);
						}
					}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
					
					});
					
				    // The dialog is created before the watcher because handleText looks up this
				    // dialog's positive button.
				    final AlertDialog dialog = dialog_comment.create();
				    TextWatcher textwatcher = new TextWatcher() {
				        private void handleText() {
				            Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				            
				            // Only emptiness is checked; any non-empty email text enables OK.
				            if(txt_name.getText().length() > 0 && txt_email.getText().length() > 0)
				            	okButton.setEnabled(true);
				            else
				            	okButton.setEnabled(false);
				          }

				        @Override
				        public void afterTextChanged(Editable s) {
				             handleText();  
				        }
				        @Override
				        public void beforeTextChanged(CharSequence s, int start,
				                int count, int after) { }

				        @Override
				        public void onTextChanged(CharSequence s, int start, int before, int count) { } 
				       };

				    txt_name.addTextChangedListener(textwatcher);
				    txt_email.addTextChangedListener(textwatcher);
				    
				    /** Show dialog **/
				   	dialog.show();
				   	
				  	// Runs after show(), since AlertDialog sets up its buttons when shown. The
				  	// prefilled text was set before the watcher was attached, so the watcher never
				  	// saw it and the initial enabled state must be set here.
				  	if(txt_name.getText().length() > 0 && txt_email.getText().length() > 0)
				    	dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				  	else
				    	dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

				}else{
					/** if EditText is empty or comments are not loaded yet, set focus **/
					txt_comment.requestFocus();
				}
			} 
        });
        
       
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
              // Up navigation just finishes the activity; returning true for every id marks all
              // items as handled.
              switch (item.getItemId()) {
                    case android.R.id.home:
                           finish();
                           break;
              }
              return true;
    }
    
 
    /**
     * delay is in milliseconds and is slept before the fetch; callers here always pass 0.
     */
    public void loadComments(final long delay) {// do in background thread
        new Thread() {
            @Override
            protected void finalize() throws Throwable {
                super.finalize();
            }
            /** retrieve comments in background thread **/
            public void run() {
            	
            	try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // An interrupted sleep is logged and the fetch still goes ahead.
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            	
            	// The blocking API call runs off the main thread, and its result is handed over
            	// in a variable of this load, so each posted runnable shows its own fetch.
            	final String fetched = api.getCommentsByPost(post.getId());
            	
                uiHandler.post(new Runnable() {
                	@Override
                	protected void finalize() throws Throwable {
                		System.out.println(post.comments_count);
                		super.finalize();
                	}
                	
                    @Override
                    public void run() {
                		comments = fetched;
                		// HTML counts as comments only if it contains the "ml_comment" marker;
                		// null or unmarked content shows the empty text and hides the web view,
                		// which a later reload with comments shows again.
                		if(comments != null && comments.contains("ml_comment")) {
                			txt_nothing.setVisibility(TextView.GONE);
                			webview_comments.setVisibility(WebView.VISIBLE);
                			webview_comments.loadDataWithBaseURL(null, comments, "text/html", "UTF-8", null);
                		} else {
                			txt_nothing.setVisibility(TextView.VISIBLE);	
                			webview_comments.setVisibility(WebView.GONE);
                		}
                		
                        // A fresh draft is made after every load, whether or not comments were
                        // found, which enables sending.
                        comment = new Comment();
                		comment.setPost(post);
                    }
                });
            }
        }.start();
    }
}
