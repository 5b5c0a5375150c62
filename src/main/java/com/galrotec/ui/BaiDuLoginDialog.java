/*
 * Shows a modal SWT login dialog whose credentials are kept in the account service under one fixed
 * service id. createControl lays out the username and password fields, a save-password checkbox
 * and OK/Cancel, then calls retrievePassword to prefill them from any stored account. On OK, the
 * account is either stored or removed depending on the checkbox, the service is saved, and only
 * then is a login attempted through BaiDuPostService.getInstance(). A message box reports the
 * outcome and the dialog closes. open() runs a local event loop until the shell is disposed and
 * returns result, which this class changes only through setResult.
 */
package com.galrotec.ui;

import com.galrotec.web.Account;
import com.galrotec.web.AccountService;
import com.galrotec.web.AccountServiceFactory;
import com.galrotec.web.service.BaiDuPostService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 百度登陆对话框
 */
public class BaiDuLoginDialog extends Dialog {
	/**
	 * The same key is used in perform and retrievePassword, so saving, removing and prefilling all
	 * refer to one stored account.
	 */
	private static final String BAIDUPOST_SERVICE_ID = "com.galrotec.web.BaiDuPost";
	/**对话框返回结果*/
	Object result = null; 
	private String username = null;
	private String password = null;
	/**
	 * Captures the checkbox state at the moment OK is pressed.
	 */
	private boolean isSavePassword = false;
	
	private Group usernamePassGroup = null;
	private Label usernameLabel = null;
	private Text usernameText = null;
	private Label passwordLabel = null;
	private Text passwordText = null;
	private Button savePasswordBtn = null;
	
	/**
	 * 构造函数
	 * @param parent父窗口
	 * @param style风格
	 */
	public BaiDuLoginDialog(Shell parent,int style) {
		super(parent,style);
	}
	
	public BaiDuLoginDialog(Shell parent) {
		this(parent,SWT.NULL);
	}
	
	protected void createControl(Shell parent){
		// This composite is the shell's only child, so the FillLayout set in open stretches it
		// over the whole shell.
		Composite composite = new Composite(parent,SWT.NULL);
        //内容panel
		GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        composite.setLayout(gridLayout); 
		
		//凭证
		usernamePassGroup = new Group(composite,SWT.NULL);
		GridData userData = new GridData(GridData.FILL_HORIZONTAL);
		userData.grabExcessHorizontalSpace = true;
		usernamePassGroup.setLayoutData(userData);
		usernamePassGroup.setText(RssReader.getResourceString("SyncServerDialog.label.username.group"));
		GridLayout userGroupLayout = new GridLayout();
		userGroupLayout.numColumns = 2;
		usernamePassGroup.setLayout(userGroupLayout);
		
		//用户名Label
		usernameLabel = new Label(usernamePassGroup, SWT.NULL);
		usernameLabel.setText(RssReader.getResourceString("SyncServerDialog.label.username"));
		//用户名文本框
		usernameText = new Text(usernamePassGroup, SWT.BORDER);
		GridData usernameData = new GridData(GridData.FILL_HORIZONTAL);
		usernameText.setLayoutData(usernameData);
		
		//密码Label
		passwordLabel = new Label(usernamePassGroup, SWT.NULL);
		passwordLabel.setText(RssReader.getResourceString("SyncServerDialog.label.password"));
		//密码文本框
		passwordText= new Text(usernamePassGroup, SWT.BORDER | SWT.PASSWORD);
		GridData passwordData = new GridData(GridData.FILL_HORIZONTAL);
		passwordText.setLayoutData(passwordData);
		
		//记住密码按钮
		savePasswordBtn = new Button(usernamePassGroup,SWT.CHECK);
		savePasswordBtn.setText(RssReader.getResourceString("SyncServerDialog.label.savepassword"));
		GridData savePasswordData = new GridData(GridData.FILL_HORIZONTAL);
		savePasswordData .horizontalAlignment = GridData.END;
		// Spanning both columns with END alignment puts the checkbox on its own row, flush right
		// under the fields.
		savePasswordData .horizontalSpan = 2;
		savePasswordBtn.setLayoutData(savePasswordData);
		
		// 按钮Panel
		Composite buttonPanel = new Composite(composite, SWT.NULL);

		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		buttonPanel.setLayoutData(data);

		RowLayout rowlayout = new RowLayout();
		// justify spreads the buttons across the panel, and pack=false gives them equal size.
		rowlayout.justify = true;
		rowlayout.pack = false;

		buttonPanel.setLayout(rowlayout);
		
		// okButton 确定按钮
		Button okButton = new Button(buttonPanel, SWT.NULL);
		okButton.setText(RssReader.getResourceString("ChannelDialog.button.ok"));

		okButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
				perform(event);
			}

			public void widgetSelected(SelectionEvent event) {
				perform(event);
			}
			
			private void perform(SelectionEvent event){
				// Values are read before the shell is disposed at the end of perform.
				isSavePassword = savePasswordBtn.getSelection();
				username = usernameText.getText();
				password = passwordText.getText();

				Account account = null;
				AccountService as = AccountServiceFactory.getService();
				//记住密码
				if(isSavePassword){
					account = new Account();
					account.setUserName(username);
					account.setPassword(password);
					
					as.addAccount(BAIDUPOST_SERVICE_ID, account);
				}
				//不记住密码
				else{
					// Unticking the box deletes any stored account, so the next showing starts
					// with empty fields.
					as.removeAccount(BAIDUPOST_SERVICE_ID);
				}
				// Persists whichever change was made above.
				as.save();
				
				//登录
				boolean isLogin = BaiDuPostService.getInstance().login(username, password);
				if(isLogin){
					// The message box is parented to this dialog's shell and blocks until
					// dismissed; only then is the dialog disposed.
					MessageBox msg = new MessageBox (((Button)event.getSource()).getShell(), SWT.ICON_INFORMATION | SWT.OK);
					msg.setMessage("Login OK!");
					msg.open();
				}else{
					MessageBox msg = new MessageBox (((Button)event.getSource()).getShell(), SWT.ICON_ERROR | SWT.OK);
					msg.setMessage("Login failed!");
					msg.open();
				}
				
				Button button = (Button)event.getSource();
				Shell shell = button.getShell();
				// Neither outcome sets result, so open returns whatever setResult last stored,
				// null by default.
				shell.dispose();
			}
		});

		// 取消按钮
		Button cancelButton = new Button(buttonPanel, SWT.NULL);
		cancelButton.setText(RssReader
				.getResourceString("ChannelDialog.button.cancel"));

		cancelButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
				Button button = (Button)event.getSource();
				Shell shell = button.getShell();
				shell.dispose();
			}

			public void widgetSelected(SelectionEvent event) {
				Button button = (Button)event.getSource();
				Shell shell = button.getShell();
				shell.dispose();
			}
		});
		
		// This must run last because it writes into the text widgets and checkbox created above.
		retrievePassword();
	}
	
	/**
	 * 查找密码
	 */
	protected void retrievePassword(){
		Account account = AccountServiceFactory.getService().getAccount(BAIDUPOST_SERVICE_ID); 
		if(account!=null){
			// A stored account prefills both fields and ticks the box, so pressing OK again keeps
			// it stored.
			usernameText.setText(account.getUserName());
			passwordText.setText(account.getPassword());
			savePasswordBtn.setSelection(true);
		}
		else{
			usernameText.setText("");
			passwordText.setText("");
			savePasswordBtn.setSelection(false);
		}
	}
	
	/**
	 * 打开对话框，等待客户的响应
	 * @return
	 */
	public Object open(){
		Shell parent = this.getParent();
		Shell shell = new Shell(parent, SWT.TITLE | SWT.APPLICATION_MODAL| SWT.CLOSE | SWT.BORDER);
		shell.setText(this.getText());
		shell.setSize(300,300);
		// FillLayout makes the single content composite fill the shell.
		shell.setLayout(new FillLayout());
		createControl(shell);
		shell.pack();
		
		//使得该窗口组件居中
		Point point = parent.getLocation();
		shell.setLocation(point.x + (parent.getSize().x - shell.getSize().x)/2, 
				point.y  + (parent.getSize().y - shell.getSize().y)/2);
		
		shell.open();
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		
		// This class does not reset result here, so a value given to setResult before open is
		// returned unchanged.
		return result;
	}
	
	/**
	 * 返回客户选择的结果
	 * @return 返回自定义对象
	 */
	public Object getResult(){
		return result;
	}
	
	/**
	 * 开发者提供方法用来设置结果
	 * @param result
	 */
	public void setResult(Object result){
		this.result = result;
	}
}
