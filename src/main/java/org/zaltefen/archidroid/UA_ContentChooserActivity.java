package org.zaltefen.archidroid;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lets the user browse the archive's entry tree and returns the chosen entries as strings under
 * RES_RESUL_ARRAY with RESULT_OK.
 */
public class UA_ContentChooserActivity  extends ListActivity {
	
	public static String RES_PATH_TREE = "res_path";
	public static String RES_RESUL_ARRAY = "result_array";
	public static String RES_NAME_ARCHIVE = "name_archive";
	
	private Button buttonSelect;
	private ImageButton buttonUp;
	
	private UA_ContentArrayAdapter adapter;
	
	private TreeNode current_node;
	private TextView textCurrPath;
	private String nameArchive;
	
	final int CODE_IN_FILE = 1;
	
	/**Состояние, когда активитиь уже запускалась
	 */
	private boolean isStarted = false;
	/**Имя параметра для сохранения состояния
	 */
	private String SAVE_IS_STARTED = "is started";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.ua_content_choose);
        
        ArrayList<String> content_tree = new ArrayList<String>();
        
        // On recreation the tree comes back from onRetainNonConfigurationInstance, and the saved
        // isStarted flag keeps the intent extras from being parsed again. With no retained tree
        // (the process was restarted) the extras are parsed again.
        if(savedInstanceState!=null){
	        Object retain = getLastNonConfigurationInstance();
	        if(retain != null)
	        	current_node = (TreeNode) retain;
	        isStarted=retain != null && savedInstanceState.getBoolean(SAVE_IS_STARTED);
	        this.nameArchive=savedInstanceState.getString(RES_NAME_ARCHIVE);	        
        }
        
        adapter = new UA_ContentArrayAdapter(this, R.layout.file_view, new ArrayList<Option>(), this);
        setListAdapter(adapter);       
        
        Bundle extras = getIntent().getExtras();
        //Если это первый запуск активитиьи, то извлекаем новые данные
        if(!isStarted){
        	// On first start the intent must carry RES_PATH_TREE and RES_NAME_ARCHIVE, because
        	// getExtras() is dereferenced without a check.
        	content_tree=extras.getStringArrayList(RES_PATH_TREE);
            nameArchive=extras.getString(RES_NAME_ARCHIVE);
            
        	current_node = TreeNode.createFromArray(nameArchive, content_tree);
        	
        }
        
        buttonSelect = (Button) findViewById(R.id.selectButton);
        buttonSelect.setEnabled(false);
        buttonSelect.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		ArrayList<String> listForUnpack = convertToStrings(adapter.getSelectedItems());
        		onUnpackClick(listForUnpack);
        	}
        });
        
        buttonUp = (ImageButton) findViewById(R.id.btnUp);
        buttonUp.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		// The root has no parent to go up to.
        		if(current_node.getType()!=TreeNode.TYPE_ROOT){
        		fill(current_node.getParrent());
        		}	
        	}
        });
        
        textCurrPath=(TextView) findViewById(R.id.txtCurPath);  
        //Изменение ширины поля надписи
        Display display = getWindowManager().getDefaultDisplay();    
        int width = display.getWidth(); 
        // Path label width is screen width minus 170 pixels, e.g. 480 gives 310.
        textCurrPath.setMaxWidth(width-170);
        textCurrPath.setWidth(width-170);
        
        fill(current_node);
    }
	
	/**
	 * Преобразует список selectedItems,
	 * в список строк, когда каждому (выделенному)
	 * файлу архива соответсвует строка в виде:
	 * "Typechar_" + path + "|" + newName;
	 * Typechar: 1 - file or 0 - directory;
	 * path - путь к файлу;
	 * newName - новое имя
	 * 
	 * @param selectedItems - список выделенных Оpition
	 * @return список строк, в того формата, который написан выше
	 */
	private ArrayList<String> convertToStrings(ArrayList<Option> selectedItems){
		ArrayList<String> listForUnpack = new ArrayList<String>();
		// Directories add their own line and then every descendant, with names prefixed by the
		// directory name. Selecting folder "a" that holds file "b" gives "0_<path of a>|a" and
		// "1_<path of b>|a/b".
		for(Option iter:selectedItems){
			if(iter.getType()==Option.TYPE_FILE)
				listForUnpack.add("1_"+iter.getPath()+"|"+iter.getName());
			else{
				//Если это директория, то
				//и ее обработать рекурсивно
				listForUnpack.add("0_"+iter.getPath()+"|"+iter.getName());
				recursAdd(listForUnpack, (TreeNode)iter, iter.getName());
			}
		}		
		return listForUnpack;
	}//convertToStrings
	
	/**
	 * Рекурсивно добавляет файлы в списсок
	 * @param list - спимок для добавления
	 * @param node - ветка дерева
	 * @param parrentPath - путь родительской ветки
	 */
	private void recursAdd(ArrayList<String> list, TreeNode node, String parrentPath){
		
		for(TreeNode iter:node.getChildren()){
			if(iter.getType()==Option.TYPE_FILE)
				list.add("1_"+iter.getPath()+"|"+parrentPath+File.separatorChar+iter.getName());
			else{
				//Если это дирекотрия, то и с ней делать тоже самое
				list.add("0_"+iter.getPath()+"|"+parrentPath+File.separatorChar+iter.getName());
				recursAdd(list, iter, parrentPath+File.separatorChar+iter.getName());
			}
		}
	}
	
	@Override
 	public Object onRetainNonConfigurationInstance() {
 		// Hands the current node, and through it the whole tree, to the next instance after a
 		// configuration change.
 		return current_node;
 	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Always true here, so a recreated activity that gets the tree back never reads the
		// extras again.
		outState.putBoolean(SAVE_IS_STARTED, true);
		outState.putString(RES_NAME_ARCHIVE, nameArchive);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Заполняет список содержимым узла node
	 * @param node - узел дерева для отображения
	 */
	public synchronized void fill(TreeNode node){
		if(node!=null){
			current_node=node;
			
			if(node.getType()==TreeNode.TYPE_ROOT){
				//Если это корневой узел то писать его не полное имя
				textCurrPath.setText(node.getName());
			}
			else{
				//если это не корневой узел, то писать всю цепочку имен (путь в дереве)
				textCurrPath.setText(node.getPath());
			}
			// Clear first so entries from the previous node do not remain; ".." is added only
			// below the root.
			adapter.clear();
			//Если это не корень дерева, то писать родительский узел		    
			if(node.getType()!=TreeNode.TYPE_ROOT){
				adapter.add(new Option("..",this.getString(R.string.name_Parent_Directory),"",Option.TYPE_PARENT));
			}
			ArrayList<TreeNode> dirs = new ArrayList<TreeNode>();
			ArrayList<TreeNode> files = new ArrayList<TreeNode>();
		    
			//Вносим файлы и папки из тек.узла в списки
			//для дальнейшей сортировки
			for(TreeNode iter:node.getChildren()){
				if(iter.getType()==TreeNode.TYPE_FILE)
					files.add(iter);
				else
					dirs.add(iter);
			}
		    
			// Folders are listed before files, each group in TreeNode's natural order.
			Collections.sort(dirs);
			Collections.sort(files);
		    
			for(TreeNode iter:dirs){
				adapter.add(iter);
			}
			for(TreeNode iter:files){
				adapter.add(iter);
			}		    
		}//if !=null		
	}	
	
	/**
	 * Реализовано когда жмем на элемент списка
	 * Проверяем какой элемент выбрали: папку или родительский узел,
	 * и переходим в него
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {		
		super.onListItemClick(l, v, position, id);
		
		 // Clicks on file entries do nothing here; only folders and ".." navigate.
		 Option o = adapter.getItem(position);
		 if(o.getType()==TreeNode.TYPE_FOLDER){
		     //Если это директория пертей в нее
		     fill((TreeNode)o);
		 }
		 else if(o.getType()==TreeNode.TYPE_PARENT){
		     //Если это родительский узел, перейти в него
		     fill(current_node.getParrent());
		 }		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * With a null list the result carries no RES_RESUL_ARRAY extra but is still RESULT_OK.
	 */
	private void onUnpackClick(ArrayList<String> list){		
		Intent intent = new Intent();
		if(list!=null)
			intent.putStringArrayListExtra(RES_RESUL_ARRAY, list);
		setResult(RESULT_OK, intent);
		//Все, мы закончили наши дела в архиваторе
		finish();	
	}

	/**
	 * Ignored while buttonSelect is still null, before onCreate has found it.
	 */
	public void setSelectCheckbox(boolean state){
		if(buttonSelect !=null){
			if(state==true){
				buttonSelect .setEnabled(true);
			}
			else{
				buttonSelect .setEnabled(false);
			}
		}		
	}
}
