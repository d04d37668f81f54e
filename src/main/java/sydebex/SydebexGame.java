package sydebex;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;
import groovy.lang.MissingMethodException;
import groovy.lang.MissingPropertyException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.runtime.InvokerInvocationException;

/** 
 * SydebexGameクラス
 * ゲームのデータ・ゲームに関するメソッドをまとめたクラスです。
 */
public class SydebexGame{
	static GroovyObject gameObject;
	static ArrayList<String> log = new ArrayList<String>();
	/** 経過日数 */
	public static int day = 0;
	/** 経過時刻 */
	public static int time = 0;
	/** フェーズ中であることを示すフラグ */
	public static boolean onPhase = false;
	private static SydebexLocalization strings;

	private static File gameClassFile;
	private static File folder;
	private static GroovyClassLoader classLoader;

	private SydebexGame(){}

	/**
	 * スクリプトをファイルパスから読み込みます
	 * @param	path	スクリプトファイルのファイルパス
	 * @return	読み込みに成功した場合はtrue
	 */
	public static boolean loadScript(String path){
		return loadScript(new File(path));
	}

	/**
	 * スクリプトをファイルオブジェクトから読み込みます
	 * @param	gamefile	スクリプトファイル
	 * @return	読み込みに成功した場合はtrue
	 */
	public static boolean loadScript(File gamefile){
		try{
			synchronized(SydebexGame.class){
				gameClassFile = gamefile;
				folder = gameClassFile.getParentFile();
				strings = SydebexLocalization.getBundle("SydebexGame.properties");
				ClassLoader parent = ClassLoader.getSystemClassLoader();
				File[] encodings = folder.listFiles(new FilenameFilter(){
					public boolean accept(File dir, String name){
						return name.endsWith(".encoding");
					}
				});
				File scripts = new File(folder,"scripts");

				if(classLoader != null){
					gameRoles.clear();
					aliasRoles.clear();
					day = 0;
					time = 0;
					onPhase = false;
					gameObject = null;
				}

				CompilerConfiguration cconfig = new CompilerConfiguration();
				if (encodings.length > 0){
					cconfig.setSourceEncoding(encodings[0].getName().substring(0,encodings[0].getName().length()-9));
				}else if( scripts.exists() ){
					cconfig.setSourceEncoding("UTF-8");
					cconfig.setClasspath(folder.getPath());
				}else{
					cconfig.setSourceEncoding("Shift_JIS");
				}

				classLoader = new GroovyClassLoader(parent, cconfig);
				File lib = new File(folder,"lib");
				if(lib.exists()){
					File[] jarfiles = lib.listFiles(new FilenameFilter(){
						public boolean accept(File dir, String name){
							File file = new File(dir,name);
							if(file.isDirectory()) return false;
							return name.endsWith(".jar");
						}
					});

					for(File file : jarfiles){
						classLoader.addClasspath( file.getPath() );
					}
				}
				if( scripts.exists() ){
					File roles = new File(scripts,"roles");
					File[] rolefiles = roles.listFiles(new FilenameFilter(){
						public boolean accept(File dir, String name){
							File file = new File(dir,name);
							if(file.isDirectory()) return false;
							return name.endsWith(".groovy");
						}
					});

					for(File file : rolefiles){
						gameRoles.add( classLoader.parseClass( file ) );
					}
					Collections.sort(gameRoles,new Comparator<Class>(){
						public int compare(Class clz1,Class clz2){
							try{
								return ((Integer)((GroovyObject)(clz1.newInstance())).getProperty("order")) - ((Integer)((GroovyObject)(clz2.newInstance())).getProperty("order"));
							}catch(Exception e){
								e.printStackTrace();
								return 0;
							}
						}
					});
				}else{
					classLoader.parseClass( new File(folder,"State.groovy") );
					File roles = new File(folder,"rolls");
					if(!roles.exists()) roles = new File(folder,"roles");
					File[] rolefiles = roles.listFiles(new FilenameFilter(){
						public boolean accept(File dir, String name){
							File file = new File(dir,name);
							if(file.isDirectory()) return false;
							return name.endsWith(".groovy");
						}
					});
					Arrays.sort(rolefiles,new Comparator<File>(){
						public int compare(File file1,File file2){
							return file1.getName().compareTo(file2.getName());
						}
					});
	
					for(File file : rolefiles){
						gameRoles.add( classLoader.parseClass(file) );
					}
					classLoader.parseClass( new File(folder,"Actor.groovy") );
					classLoader.parseClass( new File(folder,"System.groovy") );
				}

				Class gameclass = classLoader.parseClass(gameClassFile);
				gameObject = (GroovyObject)gameclass.newInstance();

				day = 0;
				time = 0;
				addLog( strings.getString("loaded") );
			}
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * GroovyClassLoader.parseClassをこのクラスのインスタンスから呼び出すためのプロクシメソッドです
	 */
	public static Class parseClass(File file){
		synchronized(SydebexGame.class){
			try{
				return classLoader.parseClass( file );
			}catch(IOException e){
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * スクリプトをリロードします
	 * @return	読み込みに成功した場合はtrue
	 */
	static boolean reloadScript(){
		return loadScript(gameClassFile);
	}

	/**
	 * スクリプトがあるフォルダを取得します。
	 * @return スクリプトがあるフォルダのFileインスタンス
	 */
	public static File getScriptsDirectory(){
		return folder;
	}

	/** ゲームで使用する役職定義クラスの一覧 */
	private static ArrayList<Class> gameRoles = new ArrayList<Class>();
	/** 役職名の言い換えを定義する言い換えのリスト */
	private static LinkedHashMap<String, String> aliasRoles = new LinkedHashMap<String, String>();

	/**
	 * Skype IDからプレイヤ名を取得します。
	 * @param	skypeid		プレイヤのSkype ID
	 * @return	スクリプトが返したプレイヤ名(存在しない場合はnull)
	 */
	public static String getNamebySkypeid(String skypeid){
		Object[] args = new Object[]{skypeid};
		return (String)gameObject.invokeMethod("getNamebySkypeid", args);
	}

	/** 全角英数字を半角に変換するための対応表 */
	private static HashMap<Character,Character> formatTable = new HashMap<Character,Character>(){
		{
			put('０','0');put('１','1');put('２','2');put('３','3');put('４','4');put('５','5');put('６','6');put('７','7');put('８','8');put('９','9');
			put('０','0');put('Ａ','A');put('Ｂ','B');put('Ｃ','C');put('Ｄ','D');put('Ｅ','E');put('Ｆ','F');put('Ｇ','G');put('Ｈ','H');put('Ｉ','I');put('Ｊ','J');put('Ｋ','K');put('Ｌ','L');put('Ｍ','M');put('Ｎ','N');put('Ｏ','O');put('Ｐ','P');put('Ｑ','Q');put('Ｒ','R');put('Ｓ','S');put('Ｔ','T');put('Ｕ','U');put('Ｖ','V');put('Ｗ','W');put('Ｘ','X');put('Ｙ','Y');put('Ｚ','Z');
			put('ａ','a');put('ｂ','b');put('ｃ','c');put('ｄ','d');put('ｅ','e');put('ｆ','f');put('ｇ','g');put('ｈ','h');put('ｉ','i');put('ｊ','j');put('ｋ','k');put('ｌ','l');put('ｍ','m');put('ｎ','n');put('ｏ','o');put('ｐ','p');put('ｑ','q');put('ｒ','r');put('ｓ','s');put('ｔ','t');put('ｕ','u');put('ｖ','v');put('ｗ','w');put('ｘ','x');put('ｙ','y');put('ｚ','z');
		};
	};

	/**
	 * 入力値として使用した名前をフォーマットします。
	 * @param	name	フォーマットする名前
	 * @return	変換後の名前
	 */
	public static String formatName(String name){
		char[] cc = name
		.replaceAll("[\u0000-\u001F]+"," ")//制御文字を空白に
		.replaceAll("^[　 ]+|[　 ]+$","")//前後の空白を除去
		.toCharArray();
		StringBuilder sb = new StringBuilder();
		for(char c : cc){
			if(formatTable.containsKey(c)) c = formatTable.get(c);
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * プレイヤを追加します。
	 * @param name		プレイヤ名
	 * @param	skypeid	プレイヤのSkype ID
	 * @return 追加できなかった場合false
	 */
	public static boolean addActor(String name,String skypeid){
		name = formatName(name);
		if(name.isEmpty()) return false;
		Object[] args = new Object[]{name,skypeid};
		return ((Boolean)gameObject.invokeMethod("addActor", args)).booleanValue();
	}

	/**
	 * プレイヤを削除します。
	 * @param	name	プレイヤ名
	 */
	public static void removeActor(String name){
		Object[] args = new Object[]{name};
		gameObject.invokeMethod("removeActor", args);
	}

	/**
	 * プレイヤ名からActorインスタンスを取得します。
	 * @param	name	プレイヤ名
	 * @return	Actorインスタンス
	 */
	public static GroovyObject getActor(String name){
		Object[] args = new Object[]{name};
		return (GroovyObject)gameObject.invokeMethod("getActor", args);
	}

	/**
	 * 重複する名前を持つプレイヤの存在を確認します。
	 * @param	str	プレイヤ名
	 * @return　プレイヤ名の重複が存在する場合true
	 */
	public static boolean checkNameDuplication(String str){
		Object[] args = new Object[]{str};
		return ((Boolean)gameObject.invokeMethod("checkNameDuplication", args)).booleanValue();
	}

	/**
	 * プレイヤの経歴を追加します。
	 * @param	actor	経歴を追加するプレイヤ
	 */
	public static void addHistory(Object actor){
		gameObject.invokeMethod("addHistory", new Object[]{actor});
	}

	/**
	 * スクリプトのsendMessageメソッドを呼び出してメッセージを送信します。
	 * @param name		送信者名
	 * @param type		メッセージの種類
	 * @param target	送信先(フォーマットしてから渡されます)
	 */
	public static void sendMessage(String name,String type,String target){
		Object[] args = new Object[]{name,type,formatName(target)};
		gameObject.invokeMethod("sendMessage", args);
	}

	/**
	 * スクリプト内に記述された状態名の一覧を取得します
	 */
	public static ArrayList<String> getStateNames(){
		Object[] args = new Object[0];
		return (ArrayList<String>)gameObject.invokeMethod("getStateNames", args);
	}

	/**
	 * 役職名から役職定義クラスを取得します
	 * @param name 役職名
	 */
	public static Class getRole(String name){
		Class result = null;
		try{
			synchronized(SydebexGame.class){
				for(Iterator<Class> iter = gameRoles.iterator();iter.hasNext();){
					Class role = iter.next();
					String rolename = getRoleName((GroovyObject)role.newInstance());
					if(rolename.equals(name)){
						result = role;
						break;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 役職名から役職定義クラスを取得します
	 * @param name 役職名
	 */
	@Deprecated
	public static Class getRoll(String name){
		return getRole(name);
	}

	/**
	 * 役職定義スクリプトのインスタンスから役職名を取得します。
	 * getRoleNameメソッドが無い場合はgetRollNameメソッドを呼び出します。
	 * @param role 役職定義スクリプトをロードしたインスタンス
	 */
	public static String getRoleName(GroovyObject role){
		try{
			return (String) role.invokeMethod("getRoleName",new Object[]{});
		}catch(InvokerInvocationException e){
			// getRoleName is there but failed: its own error is passed on, not the fallback's
			throw e;
		}catch(MissingMethodException e){
		}
		return (String) role.invokeMethod("getRollName",new Object[]{});
	}

	/**
	 * 状態名から状態定義クラスインスタンスを取得します
	 * @param name 状態名
	 */
	public static GroovyObject getState(String name){
		Object[] args = new Object[]{name};
		return (GroovyObject)gameObject.invokeMethod("getState", args);
	}

	/**
	 * 役職定義クラスのリストを取得します
	 */
	public static ArrayList<Class> getRoles(){
		return gameRoles;
	}

	/**
	 * 役職定義クラスのリストを取得します
	 */
	@Deprecated
	public static ArrayList<Class> getRolls(){
		return getRoles();
	}

	/**
	 * 役職名の一覧を取得します
	 */
	public static ArrayList<String> getRoleNames(){
		ArrayList<String> list;
		synchronized (SydebexGame.class){
			list = new ArrayList<String>();
			for (Iterator<Class> iter = gameRoles.iterator(); iter.hasNext();){
				Class role = iter.next();
				try{
					GroovyObject obj = (GroovyObject) role.newInstance();
					list.add(getRoleName(obj));
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	/**
	 * 役職名の一覧を取得します
	 */
	@Deprecated
	public static ArrayList<String> getRollNames(){
		return getRoleNames();
	}

	/**
	 * Actorのリストを取得します
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Object> getActors(){
		return (ArrayList<Object>)gameObject.getProperty("actors");
	}

	/**
	 * Actorの情報のリストを取得します<br>
	 * [0.名前,1.役職名(言い換え後),2.状態名,3.状態の優先度,4.役職の優先度]<br>
	 * を要素とするArrayListが格納されたArrayListが返されます
	 */
	public static ArrayList<ArrayList<Object>> getActorsData(){
		try{
			return (ArrayList<ArrayList<Object>>) gameObject.invokeMethod("getActorsData", new Object[]{});
		}catch(InvokerInvocationException e){
		}catch(MissingMethodException e){
		}
		ArrayList<ArrayList<Object>> list = new ArrayList<ArrayList<Object>>();
		ArrayList<Object> actors = (ArrayList<Object>)gameObject.getProperty( "actors" );
		synchronized( actors ){
			for(Iterator<Object> iter = actors.iterator();iter.hasNext();){
				GroovyObject actor = (GroovyObject)iter.next();

				ArrayList<Object> row = new ArrayList<Object>();
				row.add( (String)actor.getProperty("name") );

				String rolename = getRoleName(actor);
				row.add( getAlias( rolename ) );

				GroovyObject state = (GroovyObject)actor.getProperty("state");
				row.add( (String)state.getProperty("name") );
				row.add( (Integer)state.getProperty("priority") );
				GroovyObject role;
				try{
					role = (GroovyObject)actor.getProperty("role");
				}catch(MissingPropertyException ex){
					role = (GroovyObject)actor.getProperty("roll");
				}

				row.add( (Integer)role.invokeMethod( "getPriority",new Object[]{} ));

				list.add(row);
			}
		}
		final Collator collator = Collator.getInstance( SydebexLocalization.getLocale() );
		collator.setStrength(Collator.PRIMARY);//大文字小文字無視

		// 状態の優先度、役職の優先度の降順、名前順に並べる
		Collections.sort( list,new Comparator<ArrayList<Object>>(){
			public int compare(ArrayList<Object> row1,ArrayList<Object> row2){
				if( ((Integer)row1.get(3)).intValue() != ((Integer)row2.get(3)).intValue() ){
					return ((Integer)row2.get(3)) - ((Integer)row1.get(3));
				}else{
					if( ((Integer)row1.get(4)).intValue() != ((Integer)row2.get(4)).intValue() ){
						return ((Integer)row2.get(4)) - ((Integer)row1.get(4));
					}else{
						return collator.compare( (String)row1.get(0),(String)row2.get(0) );
					}
				}
			}
		});

		return list;
	}

	/**
	 * 役職名の言い換えを設定します<br>
	 * 第1引数で指定した役職名・第2引数で指定したニックネームを対応づけ、<br>
	 * ユーザーインターフェース上ではその役職を第2引数のニックネームで参照します
	 * @param	rolename	ニックネームを与える役職名
	 * @param	aliasname	役職につけるニックネーム
	 */
	public static void setAlias(String rolename, String aliasname){
		synchronized(aliasRoles){
			if(aliasRoles.containsKey(rolename) && (rolename.equals(aliasname) || aliasname.isEmpty())){
				aliasRoles.remove(rolename);
			}else if(!aliasname.isEmpty()){
				aliasRoles.put(rolename, aliasname);
			}
		}
	}
	/**
	 * 役職名からニックネームを取得します
	 * @param	rolename	ニックネームを取得したい役職の名前
	 */
	public static String getAlias(String rolename){
		synchronized(aliasRoles){
			for(Iterator<String> iter = aliasRoles.keySet().iterator();iter.hasNext();){
				String role = iter.next();
				if(role.equals(rolename)) return aliasRoles.get(role);
			}
			return rolename;
		}
	}
	/**
	 * ニックネームから役職名を取得します
	 * @param	alias	ニックネーム
	 */
	public static String getRoleNamebyAlias(String alias){
		synchronized(aliasRoles){
			for(Iterator<Map.Entry<String, String>> iter = aliasRoles.entrySet().iterator();iter.hasNext();){
				Map.Entry<String, String> entry = iter.next();
				if(entry.getValue().equals(alias)) return entry.getKey();
			}
			return alias;
		}
	}

	/**
	 * ニックネームから役職名を取得します
	 * @param	alias	ニックネーム
	 */
	@Deprecated
	public static String getRollNamebyAlias(String alias){
		return getRoleNamebyAlias( alias );
	}

	/**
	 * 最初の犠牲者を設定します
	 * @param	actor	最初の犠牲者となるActor
	 */
	public static void setFirstVictim(GroovyObject actor){
		gameObject.setProperty("firstvictim", actor);
	}

	/**
	 * ゲームスクリプト内に記述されたdealRolesメソッドを実行し全プレイヤに役職を割り振ります。
	 * dealRolesメソッドが無い場合はdealRollsメソッドを実行します。
	 */
	public static void dealRoles(){
		try{
			gameObject.invokeMethod("dealRoles", new Object[]{});
			return;
		}catch(InvokerInvocationException e){
			// dealRoles is there but failed: its own error is passed on, not the fallback's
			throw e;
		}catch(MissingMethodException e){
		}
		gameObject.invokeMethod("dealRolls", new Object[]{});
	}

	/**
	 * ゲームスクリプト内に記述されたdealRolesメソッドを実行し全プレイヤに役職を割り振ります。
	 */
	@Deprecated
	public static void dealRolls(){
		dealRoles();
	}

	/**
	 * フェーズ中の場合、ゲームスクリプト内に記述されたcheckStepメソッドを実行します。フェーズ中でない場合はtrueを返します。
	 */
	public static boolean checkStep(){
		if(onPhase==true)
			return (Boolean)gameObject.invokeMethod("checkStep", new Object[]{});
		return true;
	}

	/**
	 * ゲームスクリプト内に記述されたstartPhaseメソッドまたはendPhaseメソッドを実行し、フェーズを切り替えます。
	 * @return endPhaseメソッドがfalseを返した場合false
	 */
	public static boolean changePhase(){
		if(onPhase==false){
			gameObject.invokeMethod("startPhase", new Object[]{});
			onPhase = true;
		}else{
			if(!(Boolean)gameObject.invokeMethod("endPhase", new Object[]{})) return false;
			onPhase = false;
		}
		return true;
	}
	/**
	 * ゲームスクリプト内に記述されたgetOptionListメソッドからオプションの一覧を取得します。
	 */
	public static ArrayList<ArrayList<Object>> getOptionList(){
		return (ArrayList<ArrayList<Object>>)gameObject.invokeMethod("getOptionList", new Object[]{});
	}

	/**
	 * ゲームスクリプト内に記述されたメソッドを実行します。
	 * @param	name	実行するメソッド名
	 * @param	args	実行するメソッドに与える引数
	 * @return 実行するメソッドの戻り値
	 */
	public static <T> T invokeMethod(String name,Object[] args){
		return (T)gameObject.invokeMethod(name,args);
	}

	/**
	 * ゲームスクリプト内に記述されたプロパティの値を取得します
	 * @param name プロパティ名
	 * @return プロパティの値
	 */
	public static <T> T getProperty(String name){
		return (T)gameObject.getProperty(name);
	}

	/**
	 * ゲームスクリプト内に記述されたプロパティの値を取得します
	 * @deprecated このメソッドの名前は誤っているので、代わりにgetPropertyを御利用ください。
	 * @param name プロパティ名
	 * @return プロパティの値
	 */
	@Deprecated public static <T> T getProparty(String name){
		return (T)gameObject.getProperty(name);
	}

	/**
	 * ゲームスクリプト内に記述されたプロパティの値を変更します
	 * @param name 変更対象のプロパティ名
	 * @param arg  設定する値
	 */
	public static void setProperty(String name,Object arg){
		gameObject.setProperty(name,arg);
	}

	/**
	 * ゲームスクリプト内に記述されたプロパティの値を変更します
	 * @deprecated このメソッドの名前は誤っているので、代わりにsetPropertyを御利用ください。
	 * @param name 変更対象のプロパティ名
	 * @param arg  設定する値
	 */
	@Deprecated public static void setProparty(String name,Object arg){
		gameObject.setProperty(name,arg);
	}

	/**
	 * 議事録にメッセージを追加します
	 * @param message	ログに追加するメッセージ
	 */
	public static void addLog(String message){
		@SuppressWarnings("unchecked")
		ArrayList<Object> names = (ArrayList<Object>)(gameObject.getProperty("timename"));
		log.add( strings.getString("log.format",message,day,names.get(time)) );
	}
}
