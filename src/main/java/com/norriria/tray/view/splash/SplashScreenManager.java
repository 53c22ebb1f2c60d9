/*
 * Drives a borderless startup window that shows an image, a 0–100 progress bar and a status
 * message whose trailing dots cycle on a timer. Each public method returns at once when splash is
 * disabled by configuration or the environment is headless. Otherwise it queues its work on the
 * event dispatch thread, so window, label and timer state is touched only there. showSplash
 * creates or refreshes the window and update changes text and progress. The close methods show a
 * final icon and bar colour, then hide the window 1.5 seconds later; hideSplash also runs when the
 * bean is destroyed.
 */
package com.norriria.tray.view.splash;

import jakarta.annotation.PreDestroy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Swing splash window with an animated status message and a progress bar.
 */
@Component
public class SplashScreenManager {

    private static final Logger logger = LoggerFactory.getLogger(SplashScreenManager.class);

    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;
    private static final int DOTS_MAX = 4;
    private static final int ANIMATION_DELAY_MS = 450;
    private static final int MESSAGE_SLEEP_MILLIS = 1500;
    private static final int PROGRESS_COMPLETE = 100;

    @Value("${splash.enabled}")
    private boolean splashEnabled;

    @Value("${splash.image.path}")
    private String splashImagePath;

    @Value("${splash.success.image.path}")
    private String splashSuccessImagePath;

    @Value("${splash.error.image.path}")
    private String splashErrorImagePath;

    @Value("${splash.message}")
    private String defaultMessage;

    /**
     * These are null until the first showSplash and again after hideSplash. The apply helpers
     * check for null, so updates outside that span change nothing.
     */
    private JWindow splashWindow;
    private JLabel imageLabel;
    private JLabel messageLabel;
    private JProgressBar progressBar;

    /**
     * Created lazily by startAnimation and discarded by stopAnimation. baseMessage holds the text
     * without dots, and animationStep is the current dot count.
     */
    private Timer animationTimer;
    private String baseMessage;
    private int animationStep = 0;

    @PreDestroy
    public void destroy() {
        hideSplash();
    }

    public void showSplash(String message, int progress) {
        if (!shouldDisplaySplash()) {
            return;
        }

        // The existence check runs on the event thread, the same thread that creates the window
        // and that hideSplash uses to clear it.
        EventQueue.invokeLater(() -> {
            if (splashWindow != null) {
                updateExistingSplash(message, progress);
            } else {
                createAndShowSplash(message, progress);
            }
        });
    }

    public void update(String message, int value) {
        if (!shouldDisplaySplash()) {
            return;
        }

        // Unlike showSplash, this never creates the window. Before the first showSplash it only
        // resets animationStep.
        EventQueue.invokeLater(() -> {
            applyMessageLabel(message);
            applyProgress(value);
            restartAnimation();
        });
    }

    public void hideSplash() {
        if (!shouldDisplaySplash()) {
            return;
        }

        EventQueue.invokeLater(() -> {
            // Hiding twice does no harm, because the second queued task finds splashWindow null.
            if (splashWindow != null) {
                splashWindow.setVisible(false);
                splashWindow.dispose();
                splashWindow = null;
                imageLabel = null;
                messageLabel = null;
                progressBar = null;
                stopAnimation();
            }
        });
    }

    public void closeSplashSuccessful(String message) {
        closeSplashWithDelay(message, true);
    }

    public void closeSplashWithError(String message) {
        closeSplashWithDelay(message, false);
    }

    private void closeSplashWithDelay(String message, boolean success) {
        if (!shouldDisplaySplash()) {
            return;
        }

        EventQueue.invokeLater(() -> {
            applyMessageLabel(message);
            applyProgress(PROGRESS_COMPLETE);
            applyStatusIcon(success);
            if (progressBar != null) {
                progressBar.setForeground(Color.decode(success ? "#28A745" : "#B80808"));
            }

            // The one-shot Swing timer fires on the event thread 1500 ms later. Its hideSplash
            // call then queues the disposal.
            Timer timer = new Timer(MESSAGE_SLEEP_MILLIS, e -> hideSplash());
            timer.setRepeats(false);
            timer.start();
        });
    }

    private void createAndShowSplash(String message, int progress) {
        splashWindow = createWindow();
        applyMessageLabel(message);
        applyProgress(progress);
        splashWindow.setVisible(true);
        startAnimation();
    }

    private void updateExistingSplash(String message, int progress) {
        applyMessageLabel(message);
        resetProgress();
        applyProgress(progress);
        restartAnimation();
    }

    private void applyMessageLabel(String message) {
        if (messageLabel != null) {
            // A null message falls back to the configured default. Resetting animationStep to 0
            // makes the next tick show one dot.
            baseMessage = message != null ? message : defaultMessage;
            animationStep = 0;
            messageLabel.setText(baseMessage);
        }
    }

    private void applyProgress(int value) {
        if (progressBar != null) {
            // Clamps to 0..100: for example, -5 becomes 0 and 130 becomes 100.
            int safeValue = Math.max(0, Math.min(PROGRESS_COMPLETE, value));
            progressBar.setValue(safeValue);
        }
    }

    private void applyStatusIcon(boolean success) {
        if (imageLabel != null) {
            Icon icon = loadStatusIcon(success);
            if (icon != null) {
                imageLabel.setIcon(icon);
            }
        }
    }

    private JWindow createWindow() {
        JWindow window = new JWindow();
        window.setAlwaysOnTop(true);
        // The window background is fully transparent; the white content panel paints the visible
        // area.
        window.setBackground(new Color(0, 0, 0, 0));

        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBackground(Color.white);
        contentPanel.setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));

        imageLabel = new JLabel(loadSplashIcon(), SwingConstants.CENTER);
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        imageLabel.setVerticalAlignment(SwingConstants.CENTER);
        contentPanel.add(imageLabel, BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel(new BorderLayout(0, 8));
        bottomPanel.setOpaque(false);

        progressBar = new JProgressBar(0, PROGRESS_COMPLETE);
        progressBar.setValue(0);
        progressBar.setBorderPainted(false);
        progressBar.setForeground(new Color(76, 10, 245));
        bottomPanel.add(progressBar, BorderLayout.NORTH);

        messageLabel = new JLabel(defaultMessage, SwingConstants.CENTER);
        messageLabel.setBorder(new EmptyBorder(8, 0, 0, 0));
        messageLabel.setFont(messageLabel.getFont().deriveFont(Font.PLAIN, 14f));
        messageLabel.setForeground(new Color(45, 52, 64));
        bottomPanel.add(messageLabel, BorderLayout.SOUTH);

        contentPanel.add(bottomPanel, BorderLayout.SOUTH);

        window.setContentPane(contentPanel);
        window.pack();
        // A null reference component centres the window on the screen.
        window.setLocationRelativeTo(null);

        return window;
    }

    private ImageIcon loadSplashIcon() {
        URL res = SplashScreenManager.class.getResource(splashImagePath);
        if (res == null) {
            logger.warn("Splash image not found at {}. Splash will show message only.", splashImagePath);
            // An empty icon keeps the label valid, so the window still shows the bar and the
            // message.
            return new ImageIcon();
        }

        return new ImageIcon(res);
    }

    private Icon loadStatusIcon(boolean success) {
        String path = success ? splashSuccessImagePath : splashErrorImagePath;
        URL res = SplashScreenManager.class.getResource(path);
        if (res == null) {
            logger.warn("Splash status image not found at {}. Using main splash image.", path);
            // Falls back to the icon already shown, so applyStatusIcon simply sets the same icon
            // again.
            return imageLabel != null ? imageLabel.getIcon() : null;
        }

        return new ImageIcon(res);
    }

    private void resetProgress() {
        if (progressBar != null) {
            progressBar.setValue(0);
        }
    }

    private void startAnimation() {
        // Reuses an existing timer, so repeated starts never stack several tickers.
        if (animationTimer == null) {
            animationTimer = new Timer(ANIMATION_DELAY_MS, e -> animateDots());
            animationTimer.setRepeats(true);
        }
        animationTimer.start();
    }

    private void restartAnimation() {
        animationStep = 0;
        if (animationTimer != null) {
            animationTimer.restart();
        }
    }

    private void stopAnimation() {
        if (animationTimer != null) {
            animationTimer.stop();
            animationTimer = null;
        }
    }

    private void animateDots() {
        if (messageLabel == null || baseMessage == null) {
            return;
        }

        // The dot count cycles 1, 2, 3, 4, 1 and so on. From a reset step of 0, the first tick
        // shows one dot.
        animationStep = animationStep >= DOTS_MAX ? 1 : animationStep + 1;
        messageLabel.setText(baseMessage + ".".repeat(animationStep));
    }

    private boolean shouldDisplaySplash() {
        return splashEnabled && !GraphicsEnvironment.isHeadless();
    }
}
