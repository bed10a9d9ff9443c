/*
 * Runs the title menu, the in-game pause menu and their sub-screens (sound, help, about and
 * several confirmation dialogs) as a small state machine. handleKeyPress changes the private
 * screen number and shared canvas fields such as state, soundOn, recordSaved and board. paint
 * draws whichever screen is current, so both methods must agree on every screen number. Screen 0
 * shows the title menu when canvas.state is 1 and the pause menu when it is 0. Starting or
 * continuing a game sets canvas.state to 2 and nulls the menu images, so this instance must not
 * paint screen 0 afterwards.
 */
package game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainMenu {
	private GameMidlet midlet;
    private MainCanvas canvas;
    private GameTextRenderer engine;
    
    private int width;
    private int height;
    
    private Image titleImage;
    private Image backgroundImage;
    private Image menuImage;
    private int menuItemWidth;
    private int menuItemHeight;
    private Image menuBarImage;
    private int menuBarItemHeight;
    private Image cursorImage;
    
    private String[] confirmVisitLines = {"您确定访问游戏频道", "并退出游戏吗？"};
    private String[] confirmExitLines = {"确认退出？", "确认返回主菜单"};
    private String[] linkLines = {"更多精彩游戏", "尽在游戏频道", "wap.gamechannel.example"};
    private String[] clearConfirmLines = {"确认清除记录", "重新开始游戏？"};
    
    /**
     * Current screen: 0 menu, 2 sound, 3 help, 4 about, 6 exit confirm, 7 link, 8 back-to-menu
     * confirm, 9 clear-record confirm.
     */
    private int screen;
    /**
     * Set to 10 here and only ever reset to 10, so the back-key checks on screens 2 and 3 leave
     * the screen on the first press.
     */
    private int pendingKey;
    /**
     * Screen that dialogs 6, 7 and 8 go back to; it is copied from screen while on screen 0, so it
     * holds 0 in the shown paths.
     */
    private int returnScreen;
    
    /**
     * Title menu uses 0 to 6 and pause menu uses 0 to 4; title index 0 is reachable only while a
     * record is saved.
     */
    public byte selectedIndex = 0;
    
    private Image arrowImage;
    
    private Font font = null;
    private int fontHeight = 20;
    private int topY = 20;
    private int bottomY = 165;
    private int spacing;
    /**
     * Y of the first help line; starts at topY and only moves in steps of fontHeight, becoming
     * negative as the text scrolls up.
     */
    private int scrollOffset = topY;
    
    private String[] aboutLines = {
    	"发行商：", 
    	"示例公司", 
    	"网址：", 
    	"www.publisher.example", 
    	"客服电话: ", 
    	"000-0000000", 
    	"客服邮箱：", 
    	"support@publisher.example"
    };
    
    private String[] helpLines;
    
    private final int cursorBaseY;
    private final int menuBaseY;

	public MainMenu(GameMidlet midlet, MainCanvas canvas, GameTextRenderer engine) {
		this.helpLines = new String[] {
	    	"              简介 ", 
	    	"璀璨的钻石，构建了魔", 
	    	"幻的迷阵。越过种种障", 
	    	"碍，突破层层阻扰，寻", 
	    	"找那颗流传至今的奢华", 
	    	"珠宝。永无止境的探索，", 
	    	"不求回报的付出，为的", 
	    	"只是那颗梦寐以求的神", 
	    	"奇石头。拨开迷雾，", 
	    	"谜底等你来揭晓。", 
	    	"                     ", 
	    	"                     ", 
	    	"              游戏操作", 
	    	"                    ", 
	    	"数字键2/方向键上：", 
	    	"    发射点向上移动", 
	    	"数字键8/方向键下：", 
	    	"    发射点向下移动", 
	    	"数字键5/确认键：", 
	    	"    发射钻石", 
	    	"左软键：调出游戏菜单", 
	    	"                      ", 
	    	"                     ", 
	    	"           游戏规则", 
	    	"", 
	    	"相邻的同种类钻石达到", 
	    	"4个以上则消除", 
	    	"将画面上所有的钻石都", 
	    	"消除掉则过关", 
	    	"当钻石累积达到发射点", 
	    	"的高度则游戏失败", 
	    	"                     ", 
	    	"           道具说明", 
	    	"                    ", 
	    	"雷管：消除相邻的同种", 
	    	"          类钻石", 
	    	"转换：随机改变相邻的", 
	    	"       同种类钻石的种类", 
	    	"炸弹：消除掉一定范围", 
	    	"          内的钻石", 
	    	"钻头：消除掉一列的", 
	    	"            钻石"
	    };
	    
	    width = canvas.canvasWidth;
	    height = canvas.canvasHeight;
	    this.midlet = midlet;
	    this.canvas = canvas;
	    this.engine = engine;
	    
	    backgroundImage = GraphicsUtil.loadImage("/pic/menuscreen.png");
	    titleImage = GraphicsUtil.loadImage("/pic/title.png");
	    menuImage = GraphicsUtil.loadImage("/pic/menu.png");
	    menuItemWidth = menuImage.getWidth();
	    // menu.png stacks seven item rows vertically, so a 140-pixel-tall image gives 20-pixel
	    // rows that are cut out one by one in paint.
	    menuItemHeight = menuImage.getHeight() / 7;
	    arrowImage = GraphicsUtil.loadImage("/pic/prenext.png");
	    menuBarImage = GraphicsUtil.loadImage("/pic/menu1.png");
	    menuBarImage.getWidth();
	    // The pause menu bar holds five rows, matching pause indices 0 to 4 for cursor spacing.
	    menuBarItemHeight = menuBarImage.getHeight() / 5;
	    cursorImage = GraphicsUtil.loadImage("/pic/menuicon.png");
	    
	    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    // Soft-key labels sit this far above the bottom edge; a 12-pixel font gives 18.
	    spacing = font.getHeight() + font.getHeight() / 2;
	    
	    pendingKey = 10;
	    screen = 0;
	    
	    // Without a saved record the title menu hides item 0, so the cursor starts on item 1; the
	    // pause menu (state 0) always starts on item 0.
	    if (canvas.recordSaved || canvas.state == 0) {
	    	selectedIndex = 0;
	    } else {
	    	selectedIndex = 1;
	    }
	    
	    // With a record the list starts at 95; without one it starts at 80, but index 0 is
	    // skipped, so the first visible row lands at 80 plus one row. Items are drawn 2 pixels
	    // above the cursor line.
	    cursorBaseY = canvas.recordSaved ? 95 : 80;
	    menuBaseY = cursorBaseY - 2;
	}
	
	protected final void handleKeyPress(int keyCode) {
		switch(screen) {
		case 0:
			// 主菜单页面
			if(canvas.state == 1) {
				// 主菜单
				switch(keyCode) {
					case -1:
					case 1:
					case 50:
						// 上移
						selectedIndex--;
						
						// The lowest index depends on recordSaved: without a record, moving up
						// from 1 wraps to 6 and moving down from 6 wraps to 1.
						if(selectedIndex < (canvas.recordSaved ? 0 : 1)) {
							selectedIndex = 6;
						}
						return;
					case -5:
					case 8:
					case 53:
						// 确认键
						switch(selectedIndex) {
							case 0:
								// 继续游戏
								canvas.loadRecord();
								engine.loadMusic("/music.mid");
								canvas.state = 2;
								// Images are dropped after the state change, so menu paint must
								// not run again in this instance.
								releaseImages();
								System.gc();
								return;
							case 1:
								// 新游戏
								if(!canvas.recordSaved) {
									resetGame();
								} else {
									screen = 9;
								}
								return;
							case 2:
								screen = 2;
								return;
							case 3:
								screen = 3;
								return;
							case 4:
								screen = 4;
								return;
							case 5:
								returnScreen = screen;
								screen = 7;
								return;
							case 6:
								returnScreen = screen;
								screen = 6;
								return;
							default:
								return;
						}
					case -2:
					case 6:
					case 56:
						// 下移
						selectedIndex++;
						
						if(selectedIndex > 6) {
							selectedIndex = (byte)(canvas.recordSaved ? 0 : 1);
						}
						return;
					default:
						return;
				}
			} else if(canvas.state == 0) {
				// 游戏中菜单
				switch(keyCode) {
				case -1:
				case 1:
				case 50:
					// 上移
					selectedIndex--;
					
					if(selectedIndex < 0) {
						selectedIndex = 4;
					}
					return;
				case -5:
				case 8:
				case 53:
					// 确认键
					switch(selectedIndex) {
					case 0:
						// 返回游戏
						canvas.state = 3;
						
						if(canvas.soundOn) {
							engine.startMusic(0);
						}
						return;
					case 1:
						// 声音设置
						screen = 2;
						return;
					case 2:
						// 帮助
						screen = 3;
						return;
					case 3:
						returnScreen = screen;
						screen = 8;
						return;
					case 4:
						returnScreen = screen;
						screen = 6;
						return;
					default:
						return;
					}
				case -2:
				case 6:
				case 56:
					// 下移
					selectedIndex++;
					
					if(selectedIndex > 4) {
						selectedIndex = 0;
					}
					return;
				}
			}
			
			return;
			
		case 2:
			// 声音设置页面
			if(Math.abs(keyCode) == Math.abs(-7)) {
				// 返回
				if(pendingKey == 10) {
					screen = 0;
					return;
				} else {
					pendingKey = 10;
				}
			} else {
				// 切换音效开关
				canvas.soundOn = !canvas.soundOn;
			}
			
			return;
			
		case 3:
			// 游戏帮助页面
			switch (keyCode) {
			case -7:
				// 返回
				if(pendingKey == 10) {
					scrollOffset = topY;
					screen = 0;
					return;
				} else {
					pendingKey = 10;
				}
				
				return;
				case -2:
				case 56:
					// 向下滚动
					if(scrollOffset + fontHeight * helpLines.length > bottomY) {
						scrollOffset -= fontHeight;
					}
					return;
				case -1:
				case 50:
					// 向上滚动
					if(scrollOffset < topY) {
						scrollOffset += fontHeight;
					}
					if(scrollOffset > topY) {
						scrollOffset = topY;
					}
					return;
			}
			return;
			
		case 4:
			// 关于页面
			if(keyCode == -7) {
				screen = 0;
			}
			
			return;
			
		case 6:
			// 退出确认页面
			if(Math.abs(keyCode) == Math.abs(-7)) {
				screen = returnScreen;
				return;
			}
			
			if(Math.abs(keyCode) == Math.abs(-6)) {
				screen = 7;
				return;
			}
			
			return;
			
		case 7:
			// 访问链接页面
			if(Math.abs(keyCode) == Math.abs(-6)) {
				// Item 5 on the title menu shows the visit prompt, where the left soft key opens
				// the link and back returns. Entries from exit confirmation (title item 6 or pause
				// item 4) show the link text, where both keys end the midlet.
				if(selectedIndex != 5 || returnScreen == 5) {
					if(returnScreen == 5 || selectedIndex == 6 || 
							canvas.state == 0 && selectedIndex == 4) {
						openPlatformLink();
					}
				} else {
					openPlatformLink();
				}
			} else {
				if(Math.abs(keyCode) == Math.abs(-7)) {
					if(selectedIndex != 5 || returnScreen == 5) {
						if(returnScreen == 5 || selectedIndex == 6 || 
								canvas.state == 0 && selectedIndex == 4) {
							midlet.quit();
						}
					} else {
						screen = returnScreen;
					}
				}
			}
			return;
			
		case 8:
			// 返回主菜单确认页面
			if(Math.abs(keyCode) == Math.abs(-7)) {
				screen = returnScreen;
				return;
			}
			
			if(Math.abs(keyCode) == Math.abs(-6)) {
				if(canvas.recordSaved) {
					selectedIndex = 0;
				} else {
					selectedIndex = 1;
				}
				
				// Leaving for the main menu drops the board and music, and picks the same
				// default item as the constructor.
				canvas.board = null;
				engine.releaseMusic();
				screen = 0;
				canvas.state = 1;
			}
			
			return;
			
		case 9:
			// 清除记录确认页面
			if(Math.abs(keyCode) == Math.abs(-7)) {
				screen = 0;
				return;
			}
			
			if(Math.abs(keyCode) == Math.abs(-6)) {
				resetGame();
			}
			
			return;
		}
	}
	
	// 绘制对话框（确认/返回）
	private final void drawDialog(String[] lines, Graphics g, int dialogType) {
		// 绘制黑色背景
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		
		// 绘制白色文本
		g.setColor(16777215);
		
		if(dialogType != 2 && dialogType != 3) {
			// 逐行绘制全部文本
			for(int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], width / 2, 
						height / 2 + i * 30 - 50, 0x11);
			}
		} else {
			// 只绘制其中一行
			if(dialogType == 2) {
				g.drawString(lines[0], width / 2, height / 2 + 30 - 50, 0x11);
			} else {
				g.drawString(lines[1], width / 2, height / 2 + 30 - 50, 0x11);
			}
		}
		
		// 绘制按钮文本
		g.setColor(8651304);
		// Only type 0 labels the right soft key with an exit label; other types use a back label.
		if(dialogType == 0) {
	        g.drawString("确定", 10, height - spacing, 0);
	        g.drawString("退出", width - 50, height - spacing, 0);
		} else {
	        g.drawString("确定", 10, height - spacing, 0);
	        g.drawString("返回", width - 50, height - spacing, 0);
		}
	}
	
	public final void paint(Graphics g) {
		switch(screen) {
			case 0:
				// 绘制主菜单
				if(canvas.state == 1) {
					// 主菜单
					g.setColor(16777198);
					g.fillRect(0, 0, width, height);
					
					// 绘制背景
					g.drawImage(backgroundImage, 0, 0, 20);
					g.drawImage(titleImage, 5, 10, 20);
					// The cursor steps by the same row height as the items, so index i points at
					// strip i of menu.png.
					g.drawImage(cursorImage, 80, cursorBaseY + selectedIndex 
							* menuItemHeight, 20);
					
					// 绘制菜单项
					for(int i = 0; i < 7; i++) {
						// Without a saved record, strip 0 is skipped by advancing i, so drawing
						// starts at row 1 at its usual offset.
						if(!canvas.recordSaved && i == 0) {
							i++;
						}
						
						GraphicsUtil.drawImageClipped(g, menuImage, 0, 
								i * menuItemHeight, menuItemWidth, 
								menuItemHeight, 98, menuBaseY + i 
								* menuItemHeight);
					}
				} else {
					// 游戏中菜单
					g.setColor(16777198);
					g.fillRect(0, 0, width, height);
					
					// 绘制背景和光标
					g.drawImage(backgroundImage, 0, 0, 20);
					g.drawImage(titleImage, 5, 10, 20);
					g.drawImage(cursorImage, 80, 90 + selectedIndex 
							* menuBarItemHeight, 20);
					
					// 绘制菜单条
					g.drawImage(menuBarImage, 98, 88, 20);
					g.setClip(0, 0, width, height);
				}
				break;
				
			case 2:
				// 绘制声音设置页面
				g.setColor(0);
				g.fillRect(0, 0, width, height);
				g.setColor(0xffffff);
		        // Picks the label by soundOn: index 1 when on, 0 when off.
		        g.drawString((new String[] {
		                "声音关", "声音开"}
		            )[this.canvas.soundOn ? 1 : 0], width / 2 - 30, 
		            height / 2, 0);
		        g.setColor(8651304);
		        g.drawString("更改", 10, height - spacing, 0);
		        g.drawString("确定", width - 50, height - spacing, 0);				
				break;
				
			case 3:
				// 绘制游戏帮助页面
				g.setColor(0);
				g.fillRect(0, 0, width, height);
				
				// 绘制上方箭头
				if(scrollOffset < topY) {
					g.setClip(0, 0, width, height);
					// A clip of 11 by 6 pixels shows only the top rows of the arrow image as the
					// up arrow.
					g.clipRect(width / 2 - 5, 4, 11, 6);
					g.drawImage(arrowImage, width / 2 - 5, 4, 0x14);
				}
				// Clipping from fontHeight hides text scrolled into the top strip where the up
				// arrow sits.
				g.setClip(0, fontHeight, width, height);
				
				// 绘制帮助文本
				g.setColor(240, 128, 128);
				for(int m = 0; m < helpLines.length; m++) {
					int textY;
					
					// Lines that end above topY - 5 are skipped, and drawing stops at the first
					// line starting below bottomY.
					if((textY = scrollOffset + m * fontHeight) + font.getHeight() < 
							topY - 5) {
						continue;
					}
					
					if(textY > bottomY) {
						break;
					}
					
					g.drawString(helpLines[m], 3, textY, 0x14);
				}
				
				// 绘制下方箭头
				if(scrollOffset + helpLines.length * fontHeight > bottomY) {
					g.setClip(0, 0, width, height);
					g.clipRect(width / 2 - 5, height - 8, 11, 6);
					// The image is drawn 4 pixels above the clip, so rows 4 to 9 of the arrow
					// image show as the down arrow.
					g.drawImage(arrowImage, width / 2 - 5, height - 8 - 4, 0x14);
				}
				g.setClip(0, 0, width, height);
				
		        g.setColor(8651304);
		        g.drawString("返回", width - 50, height - spacing, 0);
				break;
				
			case 4:
				// 绘制关于页面
				g.setColor(0);
				g.fillRect(0, 0, width, height);
				g.setColor(240, 128, 128);
				
				for(int j = 0; j < aboutLines.length; j++) {
					g.drawString(aboutLines[j], 3, topY + fontHeight * j, 0x14);
				}
				
		        g.setColor(8651304);
		        g.drawString("返回", width - 50, height - spacing, 0);				
				break;
					
			case 6:
				// 绘制退出确认页面
		        drawDialog(confirmExitLines, g, 2);
		        break;
				
			case 7:
				// 绘制访问链接页面
		        if(selectedIndex != 5 || returnScreen == 5) {
		        	if(returnScreen != 5 && selectedIndex != 6) {
		        		if(canvas.state != 0 || selectedIndex != 4) {
		        			return;
		        		}
		        		
		        		drawDialog(linkLines, g, 0);
		        		return;
		        	}
		        	
		        	drawDialog(linkLines, g, 0);
		        } else {
		        	drawDialog(confirmVisitLines, g, 1);
		        }
		        break;
				
			case 8:
				// 绘制返回主菜单确认页面
		        drawDialog(confirmExitLines, g, 3);
		        break;
				
			case 9:
				// 绘制清除记录确认页面
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, width, height);
				g.setColor(16777215);
				
				for(int n = 0; n < clearConfirmLines.length; n++) {
		            g.drawString(clearConfirmLines[n], width / 2, 
		                    height / 2 - 50 + n * 20, 0x11);
		        }
				
		        g.setColor(8651304);
	            g.drawString("确定", 10, height - spacing, 0);
	            g.drawString("返回", width - 50, height - spacing, 0);		
				break;
		}
		
	}
	
	// 打开平台链接
	private final void openPlatformLink() {
		try {
			// The link request is handed to the platform through the midlet.
			this.midlet.platformRequest("http://www.gamechannel.example/gamecms/go/jpgd");
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
			return;
		} finally {
			// quit runs whether or not the request succeeds, including after the catch returns.
			midlet.quit();
		}
	}
	
	// 重置游戏
	private void resetGame() {
		canvas.savedLevel = 0;
		canvas.score = 0;
		canvas.state = 2;
		
		releaseImages();
		engine.loadMusic("/music.mid");
		
		try {
			// Any failure deleting the store, such as a store that does not exist, is ignored, and
			// recordSaved is still cleared.
			RecordStore.deleteRecordStore(canvas.recordStoreName);
		} catch(Exception e) {
			// 忽略异常
		}
		
		canvas.recordSaved = false;
		System.gc();
	}
	
	// 释放图像资源
	private final void releaseImages() {
		backgroundImage = null;
		titleImage = null;
		menuImage = null;
		menuBarImage = null;
		cursorImage = null;
	}
	

}
