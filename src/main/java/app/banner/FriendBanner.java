/*
 * Shows a house banner inside a sprite, rotates it while no third-party banner ad has started, and
 * turns taps on it into a share, a purchase or a web link. onRender loads the text and images from
 * the banner archive, keeps the picked image in the static bannerImage and registers one touch
 * item whose value is the picked index. onTouch reads that value back, so the order of bannerFiles
 * decides what a tap does. The instance comes only from getInstance.
 */
package app.banner;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

import ralrarex.android.util.LocaleStrings;
import app.battle.FrameTimer;
import app.billing.PurchaseManager;
import app.forms.ShopForm;
import game.GameState;
import app.effects.ParticleManager;

import java.util.Random;
import java.util.Vector;

import ralrarex.game.server.ServerApi;
import ralrarex.android.ads.BannerAd;
import ralrarex.android.asset.ApiGateway;
import ralrarex.android.scene.Sprite;
import ralrarex.android.scene.SceneController;
import ralrarex.android.touch.HudItem;
import ralrarex.android.touch.HudEvent;
import ralrarex.android.loop.BaseTask;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.RenderImage;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.util.ResourceArchive;

public final class FriendBanner extends Sprite {
   /**
    * The index is the action: 0 shares, 1 starts the ad-off purchase, and 2 and above open
    * gameUrl.
    */
   protected static final String[] bannerFiles;

   static {
      bannerFiles = new String[]{"friend_banner_00.png", "ad_off_banner_00.png", "park_banner_00.png", "park_banner_01.png", "park_banner_02.png", "park_banner_03.png", "park_banner_04.png"};
   }

   protected static FriendBanner instance;
   protected IApplication application = IApplication.getInstance();
   /**
    * Static, so the loaded image and its release are shared through the single instance.
    */
   protected static RenderImage bannerImage;
   protected GameScreen uiManager = GameScreen.getInstance();
   protected ParticleManager settings = ParticleManager.getInstance();
   /**
    * Time of the last successful pick; onRender picks again once more than 20 seconds have passed.
    */
   protected long bannerLoadTime;
   /**
    * Read from the archive in onRender in the same step that loads the image, so it is set before
    * any touch item exists.
    */
   protected String shareText;
   protected Random random = new Random();
   /**
    * -1 means no banner is loaded; otherwise the index into bannerFiles of the shown image, also
    * used as the touch item value.
    */
   protected int bannerIndex = -1;
   protected long startTime = System.currentTimeMillis();
   /**
    * True when Build.MODEL is none of the listed models; onRender starts the ad only in that case.
    */
   protected boolean isExcludedModel = !checkExcludedModel();

   private FriendBanner() {
   }

   /**
    * Lazily creates the single instance on first call.
    */
   public static FriendBanner getInstance() {
      if (instance == null) {
         instance = new FriendBanner();
      }
      return instance;
   }

   @Override
   public final void onPause() {
   }

   /**
    * Compares the exact model string; a model not in the list gives false.
    */
   private static boolean checkExcludedModel() {
      String[] excludedModels = new String[]{"IS01", "Nexus 7", "F-02E"};
      boolean isExcluded = false;
      for (int i = 0; i < excludedModels.length; i++) {
         if (Build.MODEL.equals(excludedModels[i])) {
            isExcluded = true;
            break;
         }
      }
      return isExcluded;
   }

   @Override
   public final boolean isModal() {
      return false;
   }

   @Override
   protected final void onTouch(HudEvent event) {
      // The item carries the banner index stored by addItem in onRender.
      HudItem menu = event.item;
      switch (event.action) {
         // Selection 0 shares a text via the system chooser, selection 1 starts the purchase of
         // the ad-off item, and any other selection opens gameUrl.
         case 5:
            if (menu.value == 0) {
               String text = this.shareText + "\nhttp://www.games.example/friend/?gm=79&dl=store\n\n";
               IApplication app = IApplication.getInstance();
               Intent intent = new Intent("android.intent.action.SEND");
               intent.setType("text/plain");
               intent.putExtra("android.intent.extra.TEXT", text);
               try {
                  // A device with no app that accepts the share intent throws
                  // ActivityNotFoundException, which is ignored, so the tap then has no effect.
                  app.startActivity(Intent.createChooser(intent, LocaleStrings.escapeText("お友達にこのアプリを紹介")));
               } catch (ActivityNotFoundException ex) {
               }
            } else if (menu.value == 1) {
               ShopForm purchase = new ShopForm(4);
               purchase.pendingItem = PurchaseManager.awaitResult().getFirstItem();
               // Storing the form in GameState lets onRender see it among the running tasks and
               // hold back the ad-off banner while it runs.
               GameState.getInstance().purchaseTask = purchase;
               FrameTimer.acquireLock().addTask(purchase);
            } else {
               GameScreen.openUrl(ServerApi.gameUrl);
            }
            return;
         default:
            break;
      }
   }

   /**
    * Clearing the index as well as the image makes the next load treat the banner as new, so only
    * the friend banner is offered.
    */
   private void releaseBanner() {
      if (bannerImage != null) {
         bannerImage.recycle();
      }
      bannerImage = null;
      this.bannerIndex = -1;
   }

   @Override
   public final void onRender(RenderCanvas canvas) {
      SceneController scene = this.uiManager.getSceneController();
      // Nothing is drawn or loaded while the scene controller is showing.
      if (scene == null || !scene.isShowing()) {
         boolean hidden;
         // A sprite at or below the screen bottom, or a loaded ad, counts as hidden. Hidden frees
         // the image, so the next visible frame reloads it at once.
         if (this.application.getScreenHeight() <= this.getY()) {
            hidden = true;
         } else {
            BannerAd ad = this.uiManager.getBannerAd();
            hidden = ad != null && ad.isReady();
         }
         if (!hidden) {
            BannerAd bannerAd = this.uiManager.getBannerAd();
            // start the ad 10 seconds after creation unless the device model is excluded
            if (this.isExcludedModel
               && bannerAd != null
               && !bannerAd.isStarted()
               && System.currentTimeMillis() - this.startTime >= 10000L) {
               bannerAd.start();
            }
            ResourceArchive archive = null;
            // pick a new house banner while no ad runs, at most every 20 seconds
            if ((bannerAd == null || !bannerAd.isStarted()) && (bannerImage == null || System.currentTimeMillis() - this.bannerLoadTime > 20000L)) {
               load: {
                  try {
                     // The archive is released in the finally block on every path, including
                     // failures.
                     archive = new ResourceArchive(ApiGateway.lookup("banner.dat"));
                     this.shareText = new String(archive.readBytes("friend_banner.txt"));
                     Vector candidates = new Vector();
                     int index = 0;

                     while (true) {
                        if (index >= bannerFiles.length) {
                           // Released only after the loop, because the loop reads the old
                           // bannerIndex to exclude the banner now on screen.
                           releaseBanner();
                           if (candidates.size() > 0) {
                              // Math.abs of nextInt modulo the size gives 0 to size minus 1.
                              // Example: with banner 3 shown, all files present and no purchase
                              // running, the candidates are 0, 1, 2, 4, 5 and 6, and a remainder
                              // of -4 picks index 5.
                              this.bannerIndex
                                 = (Integer)candidates.elementAt(Math.abs(this.random.nextInt() % candidates.size()));
                              bannerImage = RenderImage.decode(archive.readBytes(bannerFiles[this.bannerIndex]));
                              this.bannerLoadTime = System.currentTimeMillis();
                           }
                           break load;
                        }

                        check: {
                           // until a banner is shown only the friend banner is offered
                           if (bannerImage != null || index == 0) {
                              if (index == this.bannerIndex) {
                                 break check;
                              }

                              // Files missing from the archive report size -1 and are never
                              // candidates.
                              if (archive.getSize(bannerFiles[index]) != -1L) {
                                 if (index == 1) {
                                    GameState gameState = GameState.getInstance();
                                    FrameTimer frameTimer = FrameTimer.acquireLock();
                                    boolean allowed = true;

                                    for (int taskIndex = 0; taskIndex < frameTimer.getTaskCount(); taskIndex++) {
                                       BaseTask task = frameTimer.getTask(taskIndex);
                                       // The ad-off banner is skipped while a purchase form or
                                       // purchase dialog task is running, so it cannot start a
                                       // second purchase.
                                       if (task == gameState.purchaseTask || task == gameState.purchaseDialogTask) {
                                          allowed = false;
                                       }
                                    }

                                    if (!allowed) {
                                       break check;
                                    }
                                 }

                                 candidates.addElement(new Integer(index));
                              }
                           }
                        }

                        index++;
                     }
                  } catch (Throwable ex) {
                     // Any failure while reading or decoding drops the current banner; the next
                     // frame retries because bannerImage is then null.
                     releaseBanner();
                     break load;
                  } finally {
                     if (archive != null) {
                        archive.release();
                     }
                  }
               }
            }

            // The whole sprite is filled black first, so the bands beside a narrower image stay
            // black.
            canvas.setColor(0, 0, 0);
            canvas.fillRect(this.getX(), this.getY(), this.getWidth(), this.getHeight());
            if (bannerImage != null) {
               // The image is fitted to the sprite height and centered horizontally. Example:
               // height 50 and a 100x40 image give scale 1.25, so 125x50; with width 240, x = (240
               // - 125) / 2 = 57.5 from the sprite's left edge.
               float scale = (float)this.getHeight() / bannerImage.getHeight();
               float imageWidth = (float)bannerImage.getWidth() * scale;
               float imageHeight = (float)bannerImage.getHeight() * scale;
               float x = (float)this.getX() + ((float)this.getWidth() - imageWidth) / 2.0F;
               float y = (float)this.getY();
               // Clearing first keeps exactly one touch item, placed relative to the sprite's
               // origin over the drawn image.
               this.clearItems();
               canvas.drawScaledRegion(bannerImage, x, y, imageWidth, imageHeight, 0, 0, bannerImage.getWidth(), bannerImage.getHeight());
               this.addItem(0, (int)(x - (float)this.getX()), (int)(y - (float)this.getY()), (int)imageWidth, (int)imageHeight, this.bannerIndex, null);
            }
         } else {
            // Frees the image whenever the sprite is hidden.
            releaseBanner();
         }
      }
   }
}
