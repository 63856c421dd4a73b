/*
 * Drives the menu front end as a state machine keyed by the int state. paint draws the current
 * state each frame and also acts on flags. handleKey changes selection and pageIndex and sets
 * flags such as firePressed, backPressed and stateSwitchPending. A pending switch makes paint hand
 * control to introScreen with this screen as its next screen, while nextState records the target
 * state. Starting or resuming a game passes control to levelScreen. The constructor loads saved
 * scores and player details, and load and unload manage the menu images that most states draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class GameScreen extends BaseScreen
{
			/**
			 * Current menu state, switched on by both paint and handleKey. Values used here: 0
			 * loading bar, 1 intro, 2 main menu, 4 in-game menu, 5 scorecard notice, 13 submit
			 * prompt, 22 instructions, 24 top scores, 26 about, 97 story, 98 new game start.
			 */
			public int state;
                        /**
                         * Highlighted item: 0 to 6 in the main menu and 0 to 3 in the in-game
                         * menu; moved by up/down in handleKey.
                         */
                        public int selection;
                        /**
                         * Five parallel entries filled from save data in the constructor; rank i+1
                         * in the top score table shows scores[i], and a score of 0 is drawn as
                         * ---.
                         */
                        public String[] names;
                        public int[] scores;
            		/**
            		 * Loaded in the constructor because states 0 and 1 draw them before loadImages
            		 * runs; loadingImage is released in state 1 and introImage in state 2.
            		 */
            		private Image loadingImage;
                        private Image introImage;
                        /**
                         * Set only by loadImages, so states that draw background or buttonImage
                         * need load() called first.
                         */
                        Image background;
                        private Image buttonImage;
                        
                                                
                        /**
                         * Set by handleKey on fire in state 4; paint acts on it in state 4 and
                         * clears it there.
                         */
                        private boolean firePressed;
                        /**
                         * Set on fire or right soft key in states 22, 24, 26 and 7; paint turns it
                         * into nextState = 2 and clears it.
                         */
                        private boolean backPressed;
                        /**
                         * Flips between 0 and 1 on the sound menu item; 1 means sound is off.
                         */
                        private int soundOff;
            		private int timer;
        	 	
            		/**
            		 * Frame counter advanced in paint that wraps from 2000 back to 0.
            		 */
            		private int animFrame;
                        /**
                         * Page number for drawPagedList. Up/down move it in every state, and it is
                         * clamped to 1..total pages each time a paged list is drawn.
                         */
                        private int pageIndex;
                        
                        private boolean soundEnabled;
                    	/**
                    	 * When true, the next paint hands control to introScreen. nextState is the
                    	 * target state, and resetSelection is set to 999 only by the in-game Main
                    	 * Menu choice.
                    	 */
                    	boolean stateSwitchPending = false;
                         int nextState = 0;
                        int resetSelection = 0;
                         /**
                          * Static, so the most recent GlobalScoreScreen created from state 5 is
                          * shared by every GameScreen.
                          */
                         private static GlobalScoreScreen globalScoreScreen;
            private  String[] inGameMenuItems = {"Continue", "New Game", "Main Menu", "Exit"};
    /**
     * Seven items, so main menu selection runs 0 to 6; handleKey rewrites entry 2 to read Sound On
     * or Sound Off.
     */
    private  String[] startMenuItems = {"Start Game","Instructions", "Sound Off","Top Score" ,"Global Scorecard", "About Quillfin","Exit"};
    private  String[] storyLines = {
                                      "Located in the heart",
									   " of the Siberian far east,",
                                      " Uranium Inc is the world's",
                                      " largest supplier of enriched ",
                                      "uranium and true to the",
                                       " free wheeling ways of",
                                      " the post Soviet republics,",
                                      "if you got the money, ",
                                      "Uranium Inc will deliver ",
                                      "the goods. As the factory ",
                                      "manager, you need to ",
                                      "ensure that you distribute",
                                      " the containers based on ",
                                      "their colour codes. Mix",
                                      " things up and your boss",
                                      " may not be too forgiving....",
                                      };
                        private  String[] scorecardLines = {
				      "Retrieval of International",
				      "Scorecard depends on",
                                      "carrier network and",
                      		      "handset compatibility",
				};
                        private  String[] submitLines = {
				      "Submit your score to",
				      "compete with gamers all",
					  "around World.(This",
					  "feature will depend on",
					  "carrier networks and",
                                                        "handset compatibility)",
				};
                        private  String[] instructionLines ={

				        "Use 4 and 6 on your mobile",
					     " keypad to move between ",
					    "the transfer points. ",
					    "Press 5 / Joystick to",
					    " change the direction ",
				            "of the flow at the transfer ",
                                            "point. Ensure that the ",
                                            "right containers are ",
					   "delivered to the right ",
					   "transport based on ",
					   "the colour codes",
				};
				  private  String[] aboutLines = {
								    "Did you know that Fugu",
								      "is a fatal delicacy?",
									  "Now experience the",
					                                  "same heart pounding ",
                                                                          "yet deliciously prepared",
					                                  "menu of games @",
					                                  "www.quillfin.example.",
						                           "What r u waiting for?",
						                          "Get Hooked!",
                                                                 };
                        /**
                         * Vertical shift of the story text in state 97; it drops by one each frame
                         * and wraps to 190 once the last line has scrolled past.
                         */
                        private int scrollOffset;
    
       
	/**
	 * Starts with placeholder names and zero scores and loads the two early images, then
	 * overwrites entries from the saved string when one exists.
	 */
	public GameScreen()
	{
                                  
		soundEnabled = true;
                this.names = new String[]{"A", "B", "C", "D", "E"};
                this.scores = new int[5];
		loadingImage = ImageLoader.loadImage("/loading.png");
		introImage = ImageLoader.loadImage("/intro.png");
        
                

                // Saved data is one string split by single-character delimiters: name0 @ score0 /
                // name1 * score1 ~ name2 ^ score2 ( name3 ) score3 ! name4 # score4 % playerName &
                // email $ country +. For example, a prefix A@120/B*80~ gives names[0] = A,
                // scores[0] = 120, names[1] = B and scores[1] = 80.
                ScoreSubmitForm.loadSaveData();
                if(ScoreSubmitForm.saveData!=null&&!ScoreSubmitForm.saveData.equals(""))
                {
                // Each field is cut at the first occurrence of its delimiters, so a missing or
                // misplaced delimiter makes substring or parseInt throw. The catch logs it,
                // keeping fields parsed before the failure and defaults after it.
                try{
                         this.names[0] = ScoreSubmitForm.saveData.substring(0,ScoreSubmitForm.saveData.indexOf('@'));
                         scores[0] = Integer.parseInt(ScoreSubmitForm.saveData.substring(ScoreSubmitForm.saveData.indexOf('@')+1,ScoreSubmitForm.saveData.indexOf('/')));
                            
                         this.names[1] = ScoreSubmitForm.saveData.substring(ScoreSubmitForm.saveData.indexOf('/')+1,ScoreSubmitForm.saveData.indexOf('*'));
                         scores[1] = Integer.parseInt(ScoreSubmitForm.saveData.substring(ScoreSubmitForm.saveData.indexOf('*')+1,ScoreSubmitForm.saveData.indexOf('~')));
                            
                         this.names[2] = ScoreSubmitForm.saveData.substring(ScoreSubmitForm.saveData.indexOf('~')+1,ScoreSubmitForm.saveData.indexOf('^'));
                         scores[2] = Integer.parseInt(ScoreSubmitForm.saveData.substring(ScoreSubmitForm.saveData.indexOf('^')+1,ScoreSubmitForm.saveData.indexOf('(')));
                            
                         this.names[3] = ScoreSubmitForm.saveData.substring(ScoreSubmitForm.saveData.indexOf('(')+1,ScoreSubmitForm.saveData.indexOf(')'));
                         scores[3] = Integer.parseInt(ScoreSubmitForm.saveData.substring(ScoreSubmitForm.saveData.indexOf(')')+1,ScoreSubmitForm.saveData.indexOf('!')));
                            
                         this.names[4] = ScoreSubmitForm.saveData.substring(ScoreSubmitForm.saveData.indexOf('!')+1,ScoreSubmitForm.saveData.indexOf('#'));
                         scores[4] = Integer.parseInt(ScoreSubmitForm.saveData.substring(ScoreSubmitForm.saveData.indexOf('#')+1,ScoreSubmitForm.saveData.indexOf('%')));
                            
                          // Player details go into static fields on UraniumIncMIDlet rather than
                          // into this screen.
                          UraniumIncMIDlet.playerName = ScoreSubmitForm.saveData.substring(ScoreSubmitForm.saveData.indexOf('%')+1,ScoreSubmitForm.saveData.indexOf('&'));
                            
                          UraniumIncMIDlet.email = ScoreSubmitForm.saveData.substring(ScoreSubmitForm.saveData.indexOf('&')+1,ScoreSubmitForm.saveData.indexOf('$'));
                            
                          UraniumIncMIDlet.country = ScoreSubmitForm.saveData.substring(ScoreSubmitForm.saveData.indexOf('$')+1,ScoreSubmitForm.saveData.indexOf('+'));
                            System.out.println("gameData:"+ScoreSubmitForm.saveData);
                        
                        }catch(Exception e){e.printStackTrace();}
                }

	}

	

	
	/**
	 * Loads the images drawn by menu states 2 and above; reached through load().
	 */
	public final void loadImages()
        {
		background =ImageLoader.loadImage("/menu.png");
		buttonImage  =ImageLoader.loadImage("/btn.png");
	}

	/**
	 * Drops both menu image references and requests garbage collection; reached through unload().
	 */
	public final void unloadImages()
        {
		background = null;
		buttonImage = null;
                System.gc();
		
	}

	/**
	 * Runs once per frame and also advances counters and applies flags, so the timing of state
	 * changes follows the repaint rate.
	 */
	public final void paint (Graphics g)
        {
		// The clip is 350 pixels high, and the strip from y 320 down is painted black every frame.
		g.setClip(0, 0, 240, 350);
		g.setColor(0x000000);
		g.fillRect(0, 320, 240, 350);
                
                if(animFrame<2000)++animFrame;
		else animFrame=0;
		// Checked before the switch below, so the current state is still drawn in the same frame
		// as the hand-off.
		if(stateSwitchPending) {
			UraniumIncMIDlet.introScreen.nextScreen = this;
			GameCanvas.setScreen(UraniumIncMIDlet.introScreen, false, true, false);
		}
		switch(state)
		{
			// The loading bar counts frames in timer up to 21 and draws width timer * 5, so it
			// reaches 105 pixels inside the 106-wide outline. On the frame after timer reaches 21,
			// the screen moves to state 1 and timer resets to 0.
			case 0:		g.setColor(0xFFFFFF);
                                        g.fillRect(0, 0, 240, 350);
					// startMusic is called on every frame of this state while sound is enabled.
					if(soundEnabled) {
						startMusic();
						}
						if(timer <= 20)timer++;
						else{state = 1;timer = 0;}
						g.setColor(0x000000);
						g.drawRect(68, 234, 106, 8);
                                                g.setColor(0xFF0000);
						g.fillRect(69, 235, (timer) * 5, 7);
						// Anchor 3 is HCENTER|VCENTER, centring the image on 120,160.
						g.drawImage(loadingImage, 120, 160, 3);
                                       
                                                         break;
			case 1:		if(loadingImage != null){loadingImage = null;System.gc();}
					g.drawImage(introImage, 120, 160, 3);
                                                        break;
			case 2:		if(introImage != null){introImage = null;System.gc();}
				 	g.drawImage(background, 120, 160, 3);
					int lineSpace = 18;					
                                        // The selected item draws its button at x 0 with font
                                        // index 0 and text at x 18. Other items shift the button 2
                                        // pixels right and down and the text 2 pixels right, using
                                        // font index 2. With item 3 selected, the button sits at y
                                        // 108 + 54 = 162 and the text at y 169. 0x14 is TOP|LEFT.
                                        for(int i=0;i<startMenuItems.length;i++){
                          if(selection == i) {
							UraniumIncMIDlet.font.setCurrentIndex(0);
							g.drawImage(buttonImage, 0, 108+(i*lineSpace), 0x14);
							UraniumIncMIDlet.font.drawText(g, startMenuItems[i], 18, 115+(i*lineSpace), 0x14);
                                                 }
                                   else {
					                UraniumIncMIDlet.font.setCurrentIndex(2);
									
                                                        g.drawImage(buttonImage, 2, 110+(i*lineSpace), 0x14);
                                                        UraniumIncMIDlet.font.drawText(g, startMenuItems[i], 20, 115+(i*lineSpace), 0x14);
                                                    }
                                                          }
								break;
			// In-game menu with rows 20 pixels apart from y 103, using the same
			// selected-versus-normal offsets as the main menu.
			case 4:	    		    g.drawImage(background, 0, 0, 20);
					    		    int offset = 103;
					    		    int space = 20;
					    		    for(int i = 0; i < inGameMenuItems.length;i++){
									    		    	
										     if(i == this.selection){						    						    	
							    		    		g.drawImage(buttonImage, 0, offset + i*space, 20);
							    		    			UraniumIncMIDlet.font.setCurrentIndex(0);
								    		    		UraniumIncMIDlet.font.drawText(g,inGameMenuItems[i], 18, offset + 5 + i*space, 20);
								    			}else{				    						    			
								    				g.drawImage(buttonImage, 2, offset + 2 + i*space, 20);	
								    				UraniumIncMIDlet.font.setCurrentIndex(2);
						    		    				UraniumIncMIDlet.font.drawText(g,inGameMenuItems[i], 20, offset + 7 + i*space, 20);						    				
								    			}

					    		    }
					    		    // Fire is resolved here rather than in handleKey. Item 0
					    		    // resumes levelScreen, item 1 routes to state 98 for a new
					    		    // game, item 2 goes to the main menu with resetSelection 999,
					    		    // and item 3 calls showAtEnd and returns at once.
					    		    if(firePressed)
                                    {
					    						switch(this.selection)
					    						{
                                                 case 0: 	GameCanvas.setScreen(UraniumIncMIDlet.levelScreen, false,true,true);
					    							 		break;
																					case 1:  	nextState=98;
																										stateSwitchPending = true;	
																					    	 	break;
																					case 2: 	resetSelection = 999;
																										nextState=2;
																										stateSwitchPending = true;		
																										break;
																					case 3: 	new VSERV_BCI_CLASS_000(UraniumIncMIDlet.instance).showAtEnd();
                                                                                            	     			return;
											}
                                            firePressed = false;
					    		    }		
									
												break;
						// Notice shown before the global scorecard. In handleKey the left soft key
						// (CONTINUE) opens GlobalScoreScreen and the right soft key (BACK) returns
						// to state 2.
						case 5:	g.drawImage(background, 0, 0, 20);
								for(int i = 0; i < scorecardLines.length; i++){
									
									UraniumIncMIDlet.font.setCurrentIndex(2);
									UraniumIncMIDlet.font.drawText(g, scorecardLines[i], 120, 120 + i*20, 17);
									
									
								}
								g.setColor(0x000000);								
								g.fillRect(0,290,240,30);
                                                                // 0x28 is BOTTOM|RIGHT and 0x24 is BOTTOM|LEFT,
                                                                // which puts the labels in the soft key corners.
                                                                UraniumIncMIDlet.font.drawText(g, "BACK", 235, 315, 0x28); 
                                                                UraniumIncMIDlet.font.drawText(g, "CONTINUE", 5, 315, 0x24);
					    	 	break;
						// Submit prompt: handleKey maps the left soft key to YES, which opens
						// ScoreSubmitForm. The right soft key is NO, which calls saveScore and
						// returns to state 2.
						case 13:	g.drawImage(background, 0, 0, 20);
								UraniumIncMIDlet.font.setCurrentIndex(2);
								for(int i = 0; i < submitLines.length; i++){
									UraniumIncMIDlet.font.drawText(g, submitLines[i], 120, 60 + i*20, 17);
								}
								g.setColor(0x000000);								
								g.fillRect(0,290,240,30);
                                                                UraniumIncMIDlet.font.drawText(g, "YES", 5, 280, 20); 
                                                                UraniumIncMIDlet.font.drawText(g, "NO", 235, 280, 24);
					    	 	break;
			// Story crawl clipped to 320 pixels high. Line i is drawn at y 70 + i*20 +
			// scrollOffset only when 50 + i*20 + scrollOffset lies in 70..260, so drawn lines stay
			// between y 90 and 280. With 16 lines the offset runs down to -320 and then restarts
			// at 190; fire skips ahead to state 98.
			case 97:        		g.setClip(0, 0, 240, 320);
                                                g.drawImage(background, 0, 0, 20);
                                               UraniumIncMIDlet.font.setCurrentIndex(2);
					    		   for(int i = 0; i < storyLines.length; i++){
                                                    if((50 + i * 20 + this.scrollOffset) < 70 || (50 + i * 20 + this.scrollOffset)>260) continue;
										    	UraniumIncMIDlet.font.drawText(g, storyLines[i], 120, 70 + i*20 + this.scrollOffset, 17);	
					    		}
                                                scrollOffset = this.scrollOffset > -20 * storyLines.length ? this.scrollOffset - 1 : 190;
													break;
			// Paints the loading text, then resets levelScreen to level 1 with score 0 and
			// switches to it within the same call.
			case 98:	g.setColor( 0x000000 );
                                                g.fillRect(0,0,240,320);
                                                UraniumIncMIDlet.font.setCurrentIndex(2);
					    		    UraniumIncMIDlet.font.drawText(g, "loading...", 120,160,3);
                                                 UraniumIncMIDlet.levelScreen.level = 1;
           			UraniumIncMIDlet.levelScreen.score =0;
           		UraniumIncMIDlet.levelScreen.resetLevel();
                        GameCanvas.setScreen(UraniumIncMIDlet.levelScreen, false, true, true);
						break;
                        // Instructions page: up/down changes pageIndex, and fire or the right soft
                        // key sets backPressed and stateSwitchPending.
                        case 22:	g.drawImage(background, 0, 0, 20);
						drawPagedList(g, instructionLines, 120, 120, 7, 20);
						g.setColor(0x000000);                                                
                                                g.fillRect(0, 290, 240,30);
                                                UraniumIncMIDlet.font.setCurrentIndex(2);
                                                UraniumIncMIDlet.font.drawText(g, "BACK", 235, 315, 0x28); 
                                                // That pending flag was already handled at the top
                                                // of this paint, so nextState becomes 2 in the same
                                                // frame as the hand-off.
                                                if(backPressed) {nextState = 2;backPressed= false;}

								break;
                        case 26:	g.drawImage(background, 0, 0, 20);
						drawPagedList(g, aboutLines, 120, 120, 7, 20);
						g.setColor(0x000000);                                                
                                                g.fillRect(0, 290, 240,30);
                                                UraniumIncMIDlet.font.setCurrentIndex(2);
                                                UraniumIncMIDlet.font.drawText(g, "BACK", 235, 315, 0x28); 
                                                if(backPressed) {nextState = 2;backPressed= false;}

								break;
                        // Table rows are 18 pixels high. Because * binds tighter than <<, i * 18
                        // << 1 is 36i, and the two loops fill alternating rows at y 106, 142, 178
                        // and 124, 160, 196, below the black header at 88.
                        case 24:	g.setClip(0, 0, 240, 320);
                        			g.drawImage(background, 0, 0, 20);
										    g.setColor(0xFFFFFF);
										    g.drawRect(26,87,185,127);
										    
										    g.setColor(0x000000);
										    g.fillRect(27, 88, 184,18);
										    g.setColor(0x3E3E3E);
										    for(int i = 0; i < 3; i ++){
												g.fillRect(27, 86 + (i * 18 << 1) + 20, 184,18);
										    }
										    g.setColor(0x2A2A2A);
										    for(int i = 0; i < 3; i ++){
												g.fillRect(27, 104 + (i * 18 << 1) + 20, 184,18);
										    }
											UraniumIncMIDlet.font.drawText(g, "TOP SCORE", 120, 70, 17);
										    UraniumIncMIDlet.font.drawText(g, "Rank", 35,96,20);
										    UraniumIncMIDlet.font.drawText(g, "Score", 110,96,20);
										    g.setColor(0xFFFFFF);
										    // Three one-pixel lines at x 88 to 90 form the divider
										    // between the rank and score columns.
										    g.drawLine(89, 87, 89, 214);
										    g.drawLine(90, 87, 90, 214);
										    g.drawLine(88, 87, 88, 214);
											
										    for(int i = 0; i < 5; i ++){
												String t = null;

												// A score of 0 is treated as an empty slot.
												if(scores[i] == 0){
													t = "---";
												}else{
													t = String.valueOf(scores[i]);
												}
												UraniumIncMIDlet.font.drawText(g, ""+(i+1), 42,110 + i * 18,20);
												UraniumIncMIDlet.font.drawText(g, t, 113,110 + i * 18,20);
									
											}
											g.setColor(0x000000);								
											g.fillRect(0,290,240,30);
											UraniumIncMIDlet.font.setCurrentIndex(2);
                                            UraniumIncMIDlet.font.drawText(g, "BACK", 235, 315, 0x28); 
                                            if(backPressed) {
                                                    nextState = 2;backPressed= false;
                                                }
												break;
                }
        }

	/**
	 * Draws seven lines per page, centred at x 120 from y 120, with space pixels between lines.
	 * The page count rounds up: the 11 instruction lines give 11/7 + 1 = 2 pages, and page 2
	 * covers indices 7 to 10. pageIndex is clamped here, so out-of-range values left by handleKey
	 * are corrected on the next draw.
	 */
	private void drawPagedList(Graphics g, String[] list, int arrowX, int arrowY,int arrowSize,int space) {
		int totPage = list.length%7==0?list.length/7:list.length/7+1;
		if(this.pageIndex<1)this.pageIndex=1;
		if(this.pageIndex>totPage)this.pageIndex=totPage;
		// i runs from pageIndex*7-7 to pageIndex*7-1; jumping i to 100 on the last element ends
		// the loop before it indexes past the array on a short final page.
		for(int i=this.pageIndex*7-7;i<this.pageIndex*7;i++){
				if(list[i]!=null){
					UraniumIncMIDlet.font.setCurrentIndex(2);
					// The y position is 120 + space * (position on page); for example, index 8 on
					// page 2 with space 20 lands at 140.
					UraniumIncMIDlet.font.drawText(g, list[i], 120, 120 + space*(i-this.pageIndex*7+7), 3);
				}
				// stop after the last line of the list
				if(i==list.length-1)i=100;
			}
			// Only multi-page lists get an arrow: the first page draws { near the bottom and the
			// last page draws } near the top, while middle pages, if any, get neither.
			if(this.pageIndex==1&&totPage!=1)TextUtil.drawSymbol(g, "{", 120 ,248 ,20, TextUtil.arrowColor);
			else if(this.pageIndex==totPage&&totPage!=1)TextUtil.drawSymbol(g, "}", 120 ,112 ,20, TextUtil.arrowColor);
	}

	/**
	 * Maps both negative game action codes and keypad characters to menu actions. Most branches
	 * only set selection, pageIndex, flags or nextState for paint to act on.
	 */
	public final void handleKey(int keyCode){
		
		switch(keyCode)
		{
		   // The main menu wraps from item 6 back to 0, while the in-game menu stops at its last
		   // item 3; pageIndex grows in every state.
		   case -2: // down
		   case '8':
					   if(state ==2) 
					   {
					   	selection = selection < 6 ? ++selection : 0;
					   }
  					   if(state==4){
						selection = selection < inGameMenuItems.length-1? ++selection : inGameMenuItems.length-1;
						}
                                               pageIndex++;
                                               return;
 		case -1: // up
 		case '2':
					   // Up stops at 0 rather than wrapping, and pageIndex shrinks in every state.
					   if(state ==2||state==4||state ==40||state ==50) selection = (selection > 0 )? selection - 1:0;
                                           if(state==7)this.selection=selection>0?selection-1:0;
                                          pageIndex--;
                                          return;
 		 case -3: // left
 		 case '4':
                                       return;
 		 case -4: // right
 		 case '6':
                                       return;
 		 case '0':
 		 	 		return;
		 case -5: // fire
		 case '5':
                                        if(state ==4)firePressed = true;
                                        // On the instruction, top score and about pages, fire acts
                                        // as back.
                                        if(state == 26 || state == 22 || state == 24 || state==7)
                                               {
                                                   backPressed = true;
                                                   stateSwitchPending = true;
                                               }
                  	    if(state ==97){
                            nextState=98;stateSwitchPending = true;
 						}
		 			   if(state ==2)
						   {
						   	switch(selection)
		 				   	{
								// Start Game stops music, resets selection and routes to the story
								// in state 97, from which fire continues to state 98.
								case 0:	stopMusic();
                                                                        selection=0;
										nextState=97;
										stateSwitchPending = true;
										break;
								// pageIndex 0 is clamped to page 1 by drawPagedList.
								case 1:  	nextState=22;
                                                                        pageIndex = 0;
										stateSwitchPending = true;
                                                                        
										break;
								// Toggles 0 to 1 or 1 to 0. The label then names what the next
								// press will do, so Sound On is shown while sound is off.
								case 2:		soundOff= soundOff==0?++soundOff:--soundOff;
                                                                        
											switch(soundOff)
												{
																case 0: startMenuItems[2] = "Sound Off";
                                                                                                                        startMusic();
                                                                                                                        soundEnabled = true;
                                                                                                                        System.out.println("play");
                                                                                                                        break;
																case 1: startMenuItems[2] = "Sound On";
                                                                                                                        soundEnabled = false;
                                                                                                                        stopMusic();
                                                                                                                        System.out.println("stop");
                                                                                                                        break;
						 						 	}
												break;
	    			   		    
                                                                case 3: 	nextState=24;
                                                                                    stateSwitchPending = true;break;
								case 4:	nextState=5;
                                                                        stateSwitchPending = true;break;
								case 5: 	nextState=26;
                                                                        pageIndex = 0;
										stateSwitchPending = true;break;
                                                                case 6:  	new VSERV_BCI_CLASS_000(UraniumIncMIDlet.instance).showAtEnd();
	                                                                    	    return;
							}
						}
                                        // Fire on the intro screen moves to the main menu.
                                        if(state ==1){
                    						nextState=2;
                                                        stateSwitchPending = true;
                                                }
										break;
		case -6: // left soft key
		case '*':        if(state==5){
					    
						(this.globalScoreScreen = new GlobalScoreScreen(this)).loadTick = 1;
						GameCanvas.setScreen(this.globalScoreScreen, false, true, true);
				   	    }
                        if(state ==13){
                            // YES: a fresh ScoreSubmitForm replaces scoreScreen, takes the current
                            // level score and is made current on the Display; the return skips the
                            // break.
                            UraniumIncMIDlet.instance.scoreScreen= new ScoreSubmitForm();
                            ScoreSubmitForm.score = UraniumIncMIDlet.levelScreen.score;
                           UraniumIncMIDlet.display.setCurrent(UraniumIncMIDlet.instance.scoreScreen);
                                return;
                        }
		break;
		case -7: // right soft key
		case '#':	if(state ==5)           {
                                                nextState=2;
                                                stateSwitchPending = true;
		 	 	        }
                                        if(state == 26 || state == 22 || state == 24 || state==7)
                                               {
                                                   backPressed = true;
                                                   stateSwitchPending = true;
                                               }
		 	 		// NO: stores the level score through the existing scoreScreen and heads back
		 	 		// to the main menu.
		 	 		if(state ==13){
                            ScoreSubmitForm.score = UraniumIncMIDlet.levelScreen.score;
                            UraniumIncMIDlet.instance.scoreScreen.saveScore();
                            nextState=2;stateSwitchPending = true;return;
                        }
                        break;     		         	
	}
		
}


	
	/**
	 * Empty bodies, so the sound option only changes soundEnabled and the menu label.
	 */
	private void startMusic() 
        {
        }
        
        private void stopMusic() 
        {
        }
        
        /**
         * Entry points for the menu image lifecycle, delegating to loadImages and unloadImages.
         */
        public final void load() {
			loadImages();
		}

		public final void unload() {
			unloadImages();
		}
        
}
