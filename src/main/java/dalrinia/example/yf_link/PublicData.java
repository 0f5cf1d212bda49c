/*
 * Application-wide state holding the type of link module currently connected, in mlink_type.
 */
package dalrinia.example.yf_link;

import android.app.Application;

public class PublicData extends Application {

	// 当前连接模块类型
	public int mlink_type;

}
