/*
 * Activity for the link tab's settings: a list whose rows open preference screens, plus two
 * buttons that reset stored preferences after a confirmation dialog. The first button resets only
 * the link tab's preferences through MainActivity.InitPreference(TAB_LINK), and the second resets
 * everything through InitAllPreference. The action bar's home arrow closes the activity.
 */
package dalrinia.example.yf_control;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import dalrinia.example.yf_link.MainActivity;
import dalrinia.example.yf_link.R;

//ControlLink_Set.java  连接设置界面


public class ControlLink_Set  extends Activity 
{
	private final static String TAG = "ControlLink_Set";
    /**
     * When true, onCreate writes a log line at error level; the lifecycle methods log at debug
     * level regardless.
     */
    private final static boolean D = true;
    public static Toast mToast;
	
    private ActionBar actionBar;
    private Button btn_init;
    private Button btn_init_all;
    private ListView List_linkSet;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_con_link_set);

		if(D) Log.e(TAG, "++ ControlLink_Set onCreate ++");
		//添加标题栏
		actionBar = this.getActionBar();
        // These three calls show an up arrow beside the app icon and deliver its taps to
        // onOptionsItemSelected as android.R.id.home.
        actionBar.setHomeButtonEnabled(true);   //设置返回按钮可按
        actionBar.setDisplayHomeAsUpEnabled(true); // 应用程序图标左侧添加一个返回（左箭头）图标
        actionBar.setDisplayShowHomeEnabled(true);

        List_linkSet = (ListView)findViewById(R.id.list_link_set);
        List_linkSet.setOnItemClickListener(new ListView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Row 1 opens the button-bar editor. Every other row opens the general preference
				// screen. Both screens receive tab_c TAB_LINK and the clicked row.
				if(position == 1)
				{
					Intent conLink_set_btnBar = new Intent(ControlLink_Set.this, PrefSetting_LinkBtn.class);
					conLink_set_btnBar.putExtra("tab_c", MainActivity.TAB_LINK);
					conLink_set_btnBar.putExtra("listLinkSet_pos", position);
					startActivity(conLink_set_btnBar);
				}
				else
				{
					Intent conLink_set = new Intent(ControlLink_Set.this, PrefSetting.class);
		        	conLink_set.putExtra("tab_c", MainActivity.TAB_LINK);
		        	conLink_set.putExtra("listLinkSet_pos", position);
		        	startActivity(conLink_set);
				}
			}
        });
        
        btn_init = (Button)findViewById(R.id.btn_pref_init);
        btn_init.setOnClickListener(new Button.OnClickListener()
        {
        	public void onClick(View v) 
        	{ 
        		// The dialog is rebuilt on each click. Both buttons share one listener, and only
        		// the positive button acts, while the negative one simply lets the dialog close.
        		AlertDialog isInitialize  = new AlertDialog.Builder(ControlLink_Set.this).create();
        		isInitialize.setTitle("提示");
        		isInitialize.setMessage("本操作将初始化该页面参数！");
        		isInitialize.setButton(DialogInterface.BUTTON_POSITIVE, "确定", listener);
        		isInitialize.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", listener);
        		isInitialize.show();
        	}
        	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        	{
        		public void onClick(DialogInterface dialog, int which) {
        			switch(which)
        			{
        			case DialogInterface.BUTTON_POSITIVE:
        				// Resets only the link tab's stored values. ControlLink picks up the new
        				// labels on its next onResume and the new command codes on its next send,
        				// since it rereads preferences at those points.
        				MainActivity.InitPreference(MainActivity.TAB_LINK);
        				Toast.makeText(getApplicationContext(), "完成初始化", Toast.LENGTH_SHORT).show();
        				break;
        			}
        			
        		}
        	};
        });
        
        btn_init_all = (Button)findViewById(R.id.btn_pref_init_all);
        btn_init_all.setOnClickListener(new Button.OnClickListener()
        {
        	public void onClick(View v) 
        	{ 
        		// Same confirmation flow as the button above, but the positive choice resets
        		// preferences for every tab.
        		AlertDialog isInitialize  = new AlertDialog.Builder(ControlLink_Set.this).create();
        		isInitialize.setTitle("提示");
        		isInitialize.setMessage("本操作将初始化软件所有参数！");
        		isInitialize.setButton(DialogInterface.BUTTON_POSITIVE, "确定", listener);
        		isInitialize.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", listener);
        		isInitialize.show();
        	}
        	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        	{
        		public void onClick(DialogInterface dialog, int which) {
        			switch(which)
        			{
        			case DialogInterface.BUTTON_POSITIVE:
        				MainActivity.InitAllPreference();
        				Toast.makeText(getApplicationContext(), "完成初始化", Toast.LENGTH_SHORT).show();
        				break;
        			}
        			
        		}
        	};
        });
	}

	@Override 
	public void onStart() 
	{	
		super.onStart();
		Log.d(TAG, "Link -- onStart");  
	}
	
	@Override 
	public void onResume() 
	{ 
		super.onResume();
		Log.d(TAG, "Link -- onResume"); 
	}
	
	@Override 
	public void onPause() 
	{
		super.onPause();
		Log.d(TAG, "Link -- onPause");
	}
	
	@Override 
	public void onStop() 
	{
		super.onStop();
		Log.d(TAG, "Link -- onStop");
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		Log.d(TAG, "Link -- onDestroy");
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
         //返回键被按下
         int id = item.getItemId();
         if(id == android.R.id.home)
         {
              // Finishing on the home arrow returns to whichever screen started this activity;
              // other items fall through to the default handling.
              this.finish();
         }
         return super.onOptionsItemSelected(item);
    }
}
