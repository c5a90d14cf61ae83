/*
 * Holds the program's user-facing text in public static String fields and fills them one language
 * at a time. An instance carries a language code, and loadLocalizedStrings reads that code and
 * overwrites the shared statics with the English (0), Traditional Chinese (1) or Simplified
 * Chinese (2) set. Because the strings are static, every instance and every reader sees whichever
 * set was loaded last. Until the first load with a recognized code, they stay null. Callers must
 * set language and call loadLocalizedStrings before any label or message is read, and call it
 * again after the language changes.
 */
package aldavel;

/**
 * The settings (language, displayMode, sampleInterval) belong to each instance, but the strings
 * they produce are class-wide. Two instances with different languages therefore share one string
 * table, and whichever instance ran loadLocalizedStrings last decides what every reader gets.
 */
public class LocalizedStrings {
  /**
   * Language code tested by loadLocalizedStrings: 0 selects English, 1 Traditional Chinese and 2
   * Simplified Chinese. Any other value, such as -1 or 3, matches no branch, so the load does
   * nothing and the statics keep the previous language's text, or null if nothing was loaded yet.
   * Left at its default of 0, it yields English.
   */
  public int language;
  public int displayMode;
  /** The search wait time in ms (record 21). */
  public int sampleInterval = 10000;

  /**
   * None of the static strings has an initializer, so each reads null until a branch of
   * loadLocalizedStrings assigns it. Reading one before the first successful load gives null
   * rather than text.
   */
  public static String ipKey;
  public static String cameraPortLabel;
  /**
   * cameraIpKey and cameraIdKey, like ipKey above, hold underscore-style tokens in English but
   * readable labels in both Chinese branches. Their values therefore change with the language, and
   * if they serve as lookup keys anywhere, the key text differs after a language switch.
   */
  public static String cameraIpKey;
  public static String cameraIdKey;
  public static String saveImageLabel;
  public static String imageLabel;
  public static String saveAgainMessage;
  public static String saveImageOkMessage;
  /**
   * In English this holds an identifier-style text rather than a sentence, while both Chinese
   * branches give a translated phrase. Output that shows it will look different in kind, not just
   * in language, depending on the load.
   */
  public static String saveImageRmsErrorText;
  public static String memoryLowMessage;
  public static String saveImageProgress;
  public static String activateSecurityLabel;
  public static String deactivateSecurityLabel;
  public static String activateMotionLabel;
  public static String deactivateMotionLabel;
  public static String activateLightingLabel;
  public static String deactivateLightingLabel;
  public static String flipImageLabel;
  public static String backButton;
  public static String setupButton;
  public static String exitButton;
  public static String okButton;
  public static String cancelButton;
  public static String activatePowerBoxLabel;
  public static String deactivatePowerBoxLabel;
  public static String activateMacroLabel;
  public static String deactivateMacroLabel;
  public static String activatePresetLabel;
  public static String deactivatePresetLabel;

  public static String drawImageErrorMessage;
  /**
   * In every branch the four suffixes begin with a space, so they can be appended directly after
   * another text. For example, a name "Lamp" followed by onSuffix gives "Lamp ON" after an English
   * load, and "Lamp" followed by macroSuffix gives "Lamp Macro".
   */
  public static String deviceSuffix;
  public static String onSuffix;
  public static String offSuffix;
  public static String macroSuffix;

  public static String nameLabel;
  public static String errorTitle;
  public static String incompleteInfoMessage;
  public static String connectingLabel;
  public static String importErrorMessage;
  public static String camIdExistsMessage;
  public static String camNameExistsMessage;
  public static String saveOkMessage;
  public static String browseButton;
  public static String addButton;
  public static String deleteButton;
  public static String confirmBrowseButton;
  public static String confirmDeleteButton;
  public static String setupTitle;
  public static String languageSelectPrompt;
  public static String searchWaitTimePrompt;
  public static String enterPc08IdPrompt;
  public static String cameraCountPrompt;
  public static String enterPasswordPrompt;
  public static String pleaseEnterPasswordPrompt;
  public static String connectingStep1Message;
  public static String cameraSearchTitle;
  public static String searchDoneMessage;
  public static String searchButton;
  public static String noCamerasFoundMessage;
  public static String noCamerasOnlineMessage;
  public static String openRmsErrorMessage;
  public static String udpSendErrorMessage;
  public static String udpReceiveErrorMessage;
  public static String openUdpMessage;
  /**
   * Each messageCodeN field is set, in all three branches, to a numbered placeholder whose number
   * equals the field's own suffix; for example, messageCode7 is "Message..7" in English. Any shown
   * placeholder can therefore be matched to exactly one field, from 1 to 33.
   */
  public static String messageCode1;
  public static String messageCode2;
  public static String messageCode3;
  public static String messageCode4;
  public static String messageCode5;
  public static String messageCode6;
  public static String searchStep1Message;
  public static String searchStep1DoneMessage;
  public static String messageCode7;
  public static String messageCode8;
  public static String messageCode9;
  public static String messageCode10;
  public static String messageCode11;
  public static String messageCode12;
  public static String searchStep2Message;
  public static String searchStep2WaitMessage;
  public static String searchStep2DoneMessage;
  public static String searchingCameraMessage;
  public static String userNameLabel;
  public static String passwordLabel;
  public static String productNameText;
  public static String loginButton;
  public static String saveLoginButton;
  public static String errorLabel;
  public static String nullFileErrorMessage;
  public static String passwordErrorMessage;
  public static String noCameraIdMessage;
  public static String rmsInfoTitle;
  public static String totalSizeLabel;
  public static String usedSpaceLabel;
  public static String availableSpaceLabel;
  public static String imagesStoredLabel;
  public static String noImageMessage;
  public static String informationLabel;
  public static String nextButton;
  public static String previousButton;
  public static String deleteImageButton;
  public static String noNextMessage;
  public static String noPreviousMessage;
  public static String timeoutMessage;
  public static String cameraIpErrorMessage;
  public static String connectingCameraMessage;
  public static String registeringCameraMessage;
  public static String receivingImageMessage;
  public static String activatingPowerBoxMessage;
  public static String deactivatingPowerBoxMessage;
  public static String activatingMotionMessage;
  public static String deactivatingMotionMessage;
  public static String messageCode13;
  public static String messageCode14;
  public static String messageCode15;
  public static String messageCode16;
  public static String messageCode17;
  public static String messageCode18;
  public static String messageCode19;
  public static String messageCode20;
  public static String activatePowerBoxDoneMessage;
  public static String deactivatePowerBoxDoneMessage;
  public static String activateMotionDoneMessage;
  public static String deactivateMotionDoneMessage;
  public static String activateSecurityDoneMessage;
  public static String deactivateSecurityDoneMessage;
  public static String messageCode21;
  public static String messageCode22;
  public static String messageCode23;
  public static String messageCode24;
  public static String unsupportedFirmwareMessage;
  /**
   * Outcome texts for a connection attempt: one success message, a general failure, and separate
   * failures for a camera ID problem, a password problem, an MD5 check, no remaining space and an
   * unknown cause. Which one is shown is decided outside this class; this class only supplies the
   * text.
   */
  public static String connectionSuccessMessage;
  public static String connectionFailMessage;
  public static String connectionFailCameraIdMessage;
  public static String connectionFailPasswordMessage;
  public static String connectionFailMd5Message;
  public static String connectionFailNoSpaceMessage;
  public static String connectionFailUnknownMessage;
  public static String timeoutDisconnectMessage;
  public static String messageCode25;
  public static String messageCode26;
  public static String messageCode27;
  public static String messageCode28;
  public static String messageCode29;
  public static String messageCode30;
  public static String cameraOfflineMessage;
  public static String messageCode31;
  public static String messageCode32;
  public static String messageCode33;

  /**
   * Exactly four channel labels exist, numbered 1 to 4 in every language. A fifth channel would
   * need a new field plus an assignment in each of the three branches.
   */
  public static String channel1Label;
  public static String channel2Label;
  public static String channel3Label;
  public static String channel4Label;

  /**
   * In every branch this label has a space on each side, so it can sit between two other texts
   * without extra padding. For example, a name, then locationLabel, then a number gives "Hall
   * Location 3" in English.
   */
  public static String locationLabel;


  /**
   * Does nothing beyond the field defaults. language and displayMode start at 0, sampleInterval
   * starts at 10000, and no string is set. A new instance therefore loads English if
   * loadLocalizedStrings is called before language is changed.
   */
  public LocalizedStrings() {
  }

  /**
   * Picks one branch by the value of language and assigns each string field that branch lists,
   * overwriting whatever an earlier call left. It returns nothing and can be called again after
   * every language change. A field that one branch skipped would keep the previous language's
   * text, or stay null, so any new string field needs an assignment in all three branches.
   */
  public void loadLocalizedStrings() {
    // English branch. It is also what a fresh instance gets, because language defaults to 0.
    if (language == 0) { //English
      okButton = "OK";
      backButton = "Back";
      exitButton = "Exit";
      cancelButton = "Cancel";
      saveImageLabel = "Save Image";

      // Each feature has a matching activate and deactivate label. Keep these pairs together when
      // adding a feature, so that both states have text in every language.
      activatePowerBoxLabel = "Activate Power Box";
      deactivatePowerBoxLabel = "Deactivate Power Box";
      activateSecurityLabel = "Activate Security Function";
      deactivateSecurityLabel = "Deactivate Security Function";
      activateMotionLabel = "Activate Motion Function";
      deactivateMotionLabel = "Deactivate Motion Function";
      activateLightingLabel = "Activate Lighting";
      deactivateLightingLabel = "Deactivate Lighting";
      activateMacroLabel = "Activate Macro";
      deactivateMacroLabel = "Deactivate Macro";
      activatePresetLabel = "Activate Preset";
      deactivatePresetLabel = "Deactivate Preset";

      // The progress text and the success text share a prefix in English: "save image.." while
      // working, then "save image..OK" once saveImageOkMessage replaces it.
      saveImageProgress = "save image..";
      memoryLowMessage = "Memory not enough";
      saveImageRmsErrorText = "SAVE_Image_RMS_Exception";
      saveImageOkMessage = "save image..OK";
      saveAgainMessage = "save again";
      flipImageLabel = "Flip Image (Click here!!)";
      drawImageErrorMessage = "Draw Image Exception(B)";

      nameLabel = "Name:";
      cameraIdKey = "Camit_ID";
      cameraIpKey = "Camit_IP";
      // Unlike the two key fields just above, the port label ends with a colon, like other field
      // captions such as nameLabel and passwordLabel.
      cameraPortLabel = "Camit_Port:";
      errorTitle = "Error";
      incompleteInfoMessage = "Information Incomplete";
      connectingLabel = "Connect...";
      importErrorMessage = "Import Error";
      camIdExistsMessage = "CamID is existed!!";
      camNameExistsMessage = "CamName is existed!!";
      saveOkMessage = "save OK";
      browseButton = "Browse";
      addButton = "Add";
      deleteButton = "Del";
      confirmBrowseButton = "Confirm and Browse";
      confirmDeleteButton = "Confirm and Delete";
      setupTitle = "SETUP";
      setupButton = "Setup";
      // The numbers in this prompt are the same codes that loadLocalizedStrings tests on language.
      // A value outside 0 to 2 would make the next load leave every string unchanged.
      languageSelectPrompt = "Language(0=English, 1=繁體中文, 2=简体中文)";
      // The 10 to 60 range appears only in this text; nothing in this class checks an entered wait
      // time against it. The sampleInterval default of 10000 ms corresponds to the lower end.
      searchWaitTimePrompt = "SearchWaitTime(min=10 Max=60)";
      enterPc08IdPrompt = "Enter PC08_ID";
      // In English this prompt names no upper limit, while both Chinese versions state a maximum
      // of 14 cameras. The class itself enforces no count.
      cameraCountPrompt = "No of Camera viewed";
      enterPasswordPrompt = "Enter Password :";
      pleaseEnterPasswordPrompt = "Please Enter Password:";
      cameraSearchTitle = "Camera Search";
      searchButton = "Search";
      imageLabel = "image";
      ipKey = "KEY_IP";
      openUdpMessage = "Open UDP connection";
      connectingStep1Message = "Connecting...1";
      searchDoneMessage = "Searching process... OK";
      noCamerasFoundMessage = "No Cameras were found.";
      messageCode1 = "Message..1";
      noCamerasOnlineMessage = "No Cameras Online.";
      openRmsErrorMessage = "Open RMS Error";
      messageCode2 = "Message..2";
      udpSendErrorMessage = "UDP Send Error.";
      udpReceiveErrorMessage = "UDP Receive Error.";
      messageCode3 = "Message..3";
      messageCode4 = "Message..4";
      messageCode5 = "Message..5";
      messageCode6 = "Message..6";
      searchStep1Message = "Searching process...1";
      messageCode7 = "Message..7";
      messageCode8 = "Message..8";
      searchStep1DoneMessage = "Searching process...1 OK";
      messageCode9 = "Message..9";
      messageCode10 = "Message..10";
      searchStep2Message = "Searching process...2";
      messageCode11 = "Message..11";
      messageCode12 = "Message..12";
      searchStep2WaitMessage = "Searching process...2  WAIT";
      searchStep2DoneMessage = "Searching process...2 OK";
      searchingCameraMessage = "Searching Camera ...";
      userNameLabel = "User_Name :";
      passwordLabel = "Password :";
      // productNameText is the same literal in all three branches, so it reads the same whatever
      // language is loaded.
      productNameText = "TrueCam-M";
      loginButton = "Login";
      saveLoginButton = "Save Login";
      errorLabel = "Error";
      nullFileErrorMessage = "Null value does not allow to file!!";
      passwordErrorMessage = "Password Error!!";
      noCameraIdMessage = "NO camit ID!!";
      rmsInfoTitle = "RMS Information";
      totalSizeLabel = "Total size";
      usedSpaceLabel = "Used space";
      availableSpaceLabel = "Available space";
      imagesStoredLabel = "Images Stored";
      noImageMessage = "NO Image";
      informationLabel = "Information ";
      // The next and previous buttons pair with noNextMessage and noPreviousMessage below, which
      // give the text for reaching either end of the stored images.
      nextButton = "Next One";
      previousButton = "Previous One";
      deleteImageButton = "Del Image";
      noNextMessage = "There is no the next";
      noPreviousMessage = "There is no the previous";
      timeoutMessage = "Time out.";
      cameraIpErrorMessage = "Error on Camera IP";
      connectingCameraMessage = "Connecting Camera...";
      registeringCameraMessage = "Registering Camera...";
      receivingImageMessage = "Receiving Image...";
      // These "..." progress texts pair with the completion texts further down, such as
      // activatePowerBoxDoneMessage. Power box and motion each have both a progress text and a
      // completion text, while security has only completion texts.
      activatingPowerBoxMessage = "Activating Power Box...";
      deactivatingPowerBoxMessage = "Deactivating Power Box...";
      activatingMotionMessage = "Activating Motion...";
      deactivatingMotionMessage = "Deactivating Motion...";
      messageCode13 = "Message..13";
      messageCode14 = "Message..14";
      messageCode15 = "Message..15";
      messageCode16 = "Message..16";
      messageCode17 = "Message..17";
      messageCode18 = "Message..18";
      messageCode19 = "Message..19";
      messageCode20 = "Message..20";
      activatePowerBoxDoneMessage = "Activate Power Box.OK";
      deactivatePowerBoxDoneMessage = "Deactivate Power Box.OK";
      activateMotionDoneMessage = "Activate Motion.OK";
      deactivateMotionDoneMessage = "Deactivate Motion.OK";
      activateSecurityDoneMessage = "Activate Security.OK";
      deactivateSecurityDoneMessage = "Deactivate Security.OK";
      messageCode21 = "Message..21";
      messageCode22 = "Message..22";
      messageCode23 = "Message..23";
      messageCode24 = "Message..24";
      unsupportedFirmwareMessage = "Camera firmware unsupport.";
      connectionSuccessMessage = "Connection Success.";
      connectionFailMessage = "Connection Fail.";
      // In English the camera ID, MD5 and unknown failure fields carry the same text as
      // connectionFailMessage. Both Chinese branches instead append a specific cause to each, so
      // only those sets tell these causes apart on screen.
      connectionFailCameraIdMessage = "Connection Fail.";
      connectionFailPasswordMessage = "Password Error.";
      connectionFailMd5Message = "Connection Fail.";
      connectionFailNoSpaceMessage = "Connection Fail. No More Space";
      connectionFailUnknownMessage = "Connection Fail.";
      timeoutDisconnectMessage = "TIMEOUT DISCONNECT.";
      messageCode25 = "Message..25";
      messageCode26 = "Message..26";
      messageCode27 = "Message..27";
      messageCode28 = "Message..28";
      messageCode29 = "Message..29";
      messageCode30 = "Message..30";
      cameraOfflineMessage = "Camera Off Line.";
      messageCode31 = "Message..31";
      messageCode32 = "Message..32";
      messageCode33 = "Message..33";
      deviceSuffix = " Device";
      macroSuffix = " Macro";
      onSuffix = " ON";
      offSuffix = " OFF";
      locationLabel = " Location ";


      // Channel labels in English run from CH1 to CH4. The other two branches use their own word
      // followed by the same digits.
      channel1Label = "CH1";
      channel2Label = "CH2";
      channel3Label = "CH3";
      channel4Label = "CH4";

    }
    else if (language == 1) { //Traditional Chinese
      // Traditional Chinese branch, reached only when language is 1. It assigns the same field
      // names as the English branch, so running the method again after switching from 0 to 1
      // replaces the English texts in place.
      okButton = "確認";
      backButton = "上一層";
      exitButton = "離開";
      cancelButton = "取消";
      saveImageLabel = "儲存圖案";

      activatePowerBoxLabel = "開啟電源轉接盒";
      deactivatePowerBoxLabel = "關閉電源轉接盒";
      activateSecurityLabel = "開啟所有保全輸入功能";
      deactivateSecurityLabel = "關閉所有保全輸入功能";
      activateMotionLabel = "開啟動態偵測";
      deactivateMotionLabel = "關閉動態偵測";
      activateLightingLabel = "開啟燈光控制";
      deactivateLightingLabel = "關閉燈光控制";
      activateMacroLabel = "開啟家電控制";
      deactivateMacroLabel = "關閉家電控制";
      activatePresetLabel = "開啟定點巡航";
      deactivatePresetLabel = "關閉定點巡航";

      saveImageProgress = "儲存圖片..";
      memoryLowMessage = "記憶體空間不足";
      saveImageRmsErrorText = "存圖RMS例外";
      saveImageOkMessage = "儲存圖片成功";
      saveAgainMessage = "請重新儲存";
      flipImageLabel = "翻轉圖片(按這!!)";
      drawImageErrorMessage = "繪圖錯誤 - 例外(B)";

      nameLabel = "名稱:";
      cameraIdKey = "相機ID";
      cameraIpKey = "相機IP";
      cameraPortLabel = "相機Port";
      errorTitle = "資料不可空白";
      incompleteInfoMessage = "請輸入資料";
      connectingLabel = "連結中";
      importErrorMessage = "輸入錯誤";
      camIdExistsMessage = "CamID 已經存在!!";
      camNameExistsMessage = "CamName 已經存在!!";
      saveOkMessage = "存檔正確";
      browseButton = "瀏覽";
      addButton = "新增";
      deleteButton = "刪除";
      confirmBrowseButton = "瀏覽 按確認修改";
      confirmDeleteButton = "刪除 按確認刪除";
      setupTitle = "設定視窗";
      setupButton = "設定";
      // This prompt repeats the 0, 1 and 2 codes of the English version. Those codes must stay in
      // step with the three branch tests in this method.
      languageSelectPrompt = "語言選擇(0=英文, 1=繁體中文, 2=简体中文)";
      searchWaitTimePrompt = "搜尋等待時間(最少時間=10 最大時間=60)";
      enterPc08IdPrompt = "請輸入PC08_ID";
      cameraCountPrompt = "輸入尋找相機的數量-最大14台";
      enterPasswordPrompt = "請輸入密碼:";
      pleaseEnterPasswordPrompt = "請輸入密碼:";
      cameraSearchTitle = "搜尋Camera";
      searchButton = "搜尋";
      imageLabel = "觀看已存圖片";
      ipKey = "輸入IP";
      openUdpMessage = "開啟網路連線";
      connectingStep1Message = "連線...1";
      searchDoneMessage = "搜尋過程...完畢";
      noCamerasFoundMessage = "未找到相機.";
      messageCode1 = "訊息代碼..1";
      noCamerasOnlineMessage = "沒有相機在線上.";
      openRmsErrorMessage = "開啟RMS錯誤";
      messageCode2 = "訊息代碼..2";
      udpSendErrorMessage = "UDP 傳送錯誤.";
      udpReceiveErrorMessage = "UDP 接收錯誤";
      messageCode3 = "訊息代碼..3";
      messageCode4 = "訊息代碼..4";
      messageCode5 = "訊息代碼..5";
      messageCode6 = "訊息代碼..6";
      searchStep1Message = "搜尋相機程序...1";
      messageCode7 = "訊息代碼..7";
      messageCode8 = "訊息代碼..8";
      searchStep1DoneMessage = "搜尋相機程序...1 OK";
      messageCode9 = "訊息代碼..9";
      messageCode10 = "訊息代碼..10";
      searchStep2Message = "搜尋相機程序...2";
      messageCode11 = "訊息代碼..11";
      messageCode12 = "訊息代碼..12";
      searchStep2WaitMessage = "搜尋相機程序...2 請等待";
      searchStep2DoneMessage = "搜尋相機程序...2 OK";
      searchingCameraMessage = "搜尋相機中 ...";
      userNameLabel = "使用者名稱 :";
      passwordLabel = "密碼 :";
      productNameText = "TrueCam-M";
      loginButton = "登入";
      saveLoginButton = "儲存登入";
      errorLabel = "錯誤";
      nullFileErrorMessage = "沒有建立檔案!!";
      passwordErrorMessage = "密碼錯誤!!";
      noCameraIdMessage = "沒有相機!!";
      rmsInfoTitle = "記憶體資訊";
      totalSizeLabel = "空間大小";
      usedSpaceLabel = "已用空間";
      availableSpaceLabel = "可用空間";
      imagesStoredLabel = "總筆數";
      noImageMessage = "沒有圖片";
      informationLabel = "記憶體資訊";
      nextButton = "下一張";
      previousButton = "上一張";
      deleteImageButton = "刪除";
      noNextMessage = "沒有下一張";
      noPreviousMessage = "沒有上一張";
      timeoutMessage = "逾時.";
      cameraIpErrorMessage = "相機IP錯誤";
      connectingCameraMessage = "連線相機中...";
      registeringCameraMessage = "註冊相機中...";
      receivingImageMessage = "接收影像中...";
      activatingPowerBoxMessage = "開啟 Power Box...";
      deactivatingPowerBoxMessage = "關閉 Power Box...";
      activatingMotionMessage = "開啟 Motion...";
      deactivatingMotionMessage = "關閉 Motion...";
      messageCode13 = "訊息代碼..13";
      messageCode14 = "訊息代碼..14";
      messageCode15 = "訊息代碼..15";
      messageCode16 = "訊息代碼..16";
      messageCode17 = "訊息代碼..17";
      messageCode18 = "訊息代碼..18";
      messageCode19 = "訊息代碼..19";
      messageCode20 = "訊息代碼..20";
      activatePowerBoxDoneMessage = "開啟 Power Box.完成";
      deactivatePowerBoxDoneMessage = "關閉 Power Box.完成";
      activateMotionDoneMessage = "開啟 Motion.完成";
      deactivateMotionDoneMessage = "關閉 Motion.完成";
      activateSecurityDoneMessage = "開啟 Security.完成";
      deactivateSecurityDoneMessage = "關閉 Security.完成";
      messageCode21 = "訊息代碼..21";
      messageCode22 = "訊息代碼..22";
      messageCode23 = "訊息代碼..23";
      messageCode24 = "訊息代碼..24";
      unsupportedFirmwareMessage = "不支援相機韌體.";
      connectionSuccessMessage = "連線相機成功";
      connectionFailMessage = "連線相機失敗.";
      // In this branch each connection failure field carries its own cause after the shared
      // failure wording. For example, the password variant is that wording followed by a password
      // cause, rather than the plain text used in English.
      connectionFailCameraIdMessage = "連線相機失敗 - 相機ID錯誤";
      connectionFailPasswordMessage = "連線相機失敗 - 密碼錯誤";
      connectionFailMd5Message = "連線相機失敗 - MD5驗證錯誤";
      connectionFailNoSpaceMessage = "連線相機失敗 - 超過使用者上限";
      connectionFailUnknownMessage = "連線相機失敗 - 未知錯誤";
      timeoutDisconnectMessage = "逾時斷線";
      messageCode25 = "訊息代碼..25";
      messageCode26 = "訊息代碼..26";
      messageCode27 = "訊息代碼..27";
      messageCode28 = "訊息代碼..28";
      messageCode29 = "訊息代碼..29";
      messageCode30 = "訊息代碼..30";
      cameraOfflineMessage = "相機離線";
      messageCode31 = "訊息代碼..31";
      messageCode32 = "訊息代碼..32";;
      messageCode33 = "訊息代碼..33";
      // Same leading space as the English suffixes, so text built by appending these reads the
      // same way in this language.
      deviceSuffix = " 裝置";
      macroSuffix = " 情境";
      onSuffix = " 開";
      offSuffix = " 關";
      locationLabel = " 定點 ";

      channel1Label = "頻道1";
      channel2Label = "頻道2";
      channel3Label = "頻道3";
      channel4Label = "頻道4";

    }
    else if (language == 2) { //Simplified Chinese
      // Simplified Chinese branch, reached only when language is 2. Its literals line up field for
      // field with the Traditional Chinese set above.
      okButton = "确认";
      backButton = "上一步";
      exitButton = "退出";
      cancelButton = "取消";
      saveImageLabel = "储存图片";

      activatePowerBoxLabel = "开启电源转接盒";
      deactivatePowerBoxLabel = "关闭电源转接盒";
      activateSecurityLabel = "开启所有保全输入功能";
      deactivateSecurityLabel = "关闭所有保全输入功能";
      activateMotionLabel = "开启动态侦测";
      deactivateMotionLabel = "关闭动态侦测";
      activateLightingLabel = "开启灯光控制";
      deactivateLightingLabel = "关闭灯光控制";
      activateMacroLabel = "开启家电控制";
      deactivateMacroLabel = "关闭家电控制";
      activatePresetLabel = "开启定点巡航";
      deactivatePresetLabel = "关闭定点巡航";

      saveImageProgress = "储存图片..";
      memoryLowMessage = "内存空间不足";
      saveImageRmsErrorText = "存图RMS例外";
      saveImageOkMessage = "储存图片成功";
      saveAgainMessage = "请重新储存";
      flipImageLabel = "翻转图片(按这!!)";
      drawImageErrorMessage = "绘图错误 - 例外(B)";

      nameLabel = "名称:";
      cameraIdKey = "相机ID";
      cameraIpKey = "相机IP";
      cameraPortLabel = "相机Port";
      errorTitle = "资料不可空白";
      incompleteInfoMessage = "请输入数据";
      connectingLabel = "连结中";
      importErrorMessage = "输入错误";
      camIdExistsMessage = "CamID 已经存在!!";
      camNameExistsMessage = "CamName 已经存在!!";
      saveOkMessage = "存档正确";
      browseButton = "浏览";
      addButton = "新增";
      deleteButton = "删除";
      confirmBrowseButton = "浏览 按确认修改";
      confirmDeleteButton = "删除 按确认删除";
      setupTitle = "设定窗口";
      setupButton = "设定";
      // Language prompt for the Simplified set. Choosing 0 or 1 here switches the whole table on
      // the next load, because the same tests at the top of each branch read the stored code.
      languageSelectPrompt = "语言选择(0=英文, 1=中文, 2=簡體中文)";
      searchWaitTimePrompt = "搜寻等待时间(最少时间=10 最大时间=60)";
      enterPc08IdPrompt = "请输入PC08_ID";
      cameraCountPrompt = "输入寻找相机的数量-最大14台";
      enterPasswordPrompt = "请输入密码:";
      pleaseEnterPasswordPrompt = "请输入密码:";
      cameraSearchTitle = "搜寻Camera";
      searchButton = "搜寻";
      imageLabel = "察看已存图片";
      ipKey = "输入IP";
      openUdpMessage = "开启网络联机";
      connectingStep1Message = "联机...1";
      searchDoneMessage = "搜寻过程...完毕";
      noCamerasFoundMessage = "未找到相机.";
      messageCode1 = "讯息代码..1";
      noCamerasOnlineMessage = "没有相机在在线.";
      openRmsErrorMessage = "开启RMS错误";
      messageCode2 = "信息代码..2";
      udpSendErrorMessage = "UDP 传送错误.";
      udpReceiveErrorMessage = "UDP 接收错误";
      messageCode3 = "信息代码..3";
      messageCode4 = "信息代码..4";
      messageCode5 = "信息代码..5";
      messageCode6 = "信息代码..6";
      searchStep1Message = "搜寻相机程序...1";
      messageCode7 = "信息代码..7";
      messageCode8 = "信息代码..8";
      searchStep1DoneMessage = "搜寻相机程序...1 OK";
      messageCode9 = "信息代码..9";
      messageCode10 = "信息代码..10";
      searchStep2Message = "搜寻相机程序...2";
      messageCode11 = "信息代码..11";
      messageCode12 = "信息代码..12";
      searchStep2WaitMessage = "搜寻相机程序...2 请等待";
      searchStep2DoneMessage = "搜寻相机程序...2 OK";
      searchingCameraMessage = "搜寻相机中 ...";
      userNameLabel = "使用者名称 :";
      passwordLabel = "密码 :";
      productNameText = "TrueCam-M";
      loginButton = "登入";
      saveLoginButton = "储存登入";
      errorLabel = "错误";
      nullFileErrorMessage = "没有建立档案!!";
      passwordErrorMessage = "密码错误!!";
      noCameraIdMessage = "没有相机!!";
      rmsInfoTitle = "内存信息";
      totalSizeLabel = "空间大小";
      usedSpaceLabel = "已用空间";
      availableSpaceLabel = "可用空间";
      imagesStoredLabel = "总笔数";
      noImageMessage = "没有图片";
      informationLabel = "内存信息";
      nextButton = "下一张";
      previousButton = "上一张";
      deleteImageButton = "删除";
      noNextMessage = "没有下一张";
      noPreviousMessage = "没有上一张";
      timeoutMessage = "逾时.";
      cameraIpErrorMessage = "相机IP错误";
      connectingCameraMessage = "联机相机中...";
      registeringCameraMessage = "注册相机中...";
      receivingImageMessage = "接收影像中...";
      activatingPowerBoxMessage = "开启 Power Box...";
      deactivatingPowerBoxMessage = "关闭 Power Box...";
      activatingMotionMessage = "开启 Motion...";
      deactivatingMotionMessage = "关闭 Motion...";
      messageCode13 = "信息代码..13";
      messageCode14 = "信息代码..14";
      messageCode15 = "信息代码..15";
      messageCode16 = "信息代码..16";
      messageCode17 = "信息代码..17";
      messageCode18 = "信息代码..18";
      messageCode19 = "信息代码..19";
      messageCode20 = "信息代码..20";
      activatePowerBoxDoneMessage = "开启 Power Box.完成";
      deactivatePowerBoxDoneMessage = "关闭 Power Box.完成";
      activateMotionDoneMessage = "开启 Motion.完成";
      deactivateMotionDoneMessage = "关闭 Motion.完成";
      activateSecurityDoneMessage = "开启 Security.完成";
      deactivateSecurityDoneMessage = "关闭 Security.完成";
      messageCode21 = "信息代码..21";
      messageCode22 = "信息代码..22";
      messageCode23 = "信息代码..23";
      messageCode24 = "信息代码..24";
      unsupportedFirmwareMessage = "不支援相机韧体.";
      connectionSuccessMessage = "联机相机成功";
      connectionFailMessage = "联机相机失败.";
      // Carries the same per-cause failure texts as the Traditional Chinese branch, each built
      // from the shared failure wording plus its cause.
      connectionFailCameraIdMessage = "联机相机失败 - 相机ID错误";
      connectionFailPasswordMessage = "联机相机失败 - 密码错误";
      connectionFailMd5Message = "联机相机失败 - MD5验证错误";
      connectionFailNoSpaceMessage = "联机相机失败 - 超过使用者上限";
      connectionFailUnknownMessage = "联机相机失败 - 未知错误";
      timeoutDisconnectMessage = "逾时断线";
      messageCode25 = "信息代码..25";
      messageCode26 = "信息代码..26";
      messageCode27 = "信息代码..27";
      messageCode28 = "信息代码..28";
      messageCode29 = "信息代码..29";
      messageCode30 = "信息代码..30";
      cameraOfflineMessage = "相机离线";;
      messageCode31 = "信息代码..31";
      messageCode32 = "信息代码..32";
      messageCode33 = "信息代码..33";
      deviceSuffix = " 装置";
      macroSuffix = " 情景";
      onSuffix = " 开";
      offSuffix = " 关";
      locationLabel = " 定点 ";

      // Channel labels for the last branch. After this assignment the method returns without
      // touching language, displayMode or sampleInterval.
      channel1Label = "频道1";
      channel2Label = "频道2";
      channel3Label = "频道3";
      channel4Label = "频道4";
    }

  }
}
