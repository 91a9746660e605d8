/*
 * Lazily created singleton that exposes five UnPeekLiveData channels for preview state: the menu
 * list, the work mode, a single menu state, the card state and the reset state. Callers reach each
 * channel only through its static accessor, and clean clears all five in one call.
 */
package com.pelveren.lercenker.main.livedata;

import com.pelveren.lercenker.common.entity.WorkMode;
import com.pelveren.open.link.LinkMenu;

import java.util.List;

public final class PreviewLiveDataManager {


    private volatile static PreviewLiveDataManager instance;

    private final UnPeekLiveData<List<LinkMenu>> menuListStateLiveData = new UnPeekLiveData<>();

    private final UnPeekLiveData<WorkMode> workModeStateLiveData = new UnPeekLiveData<>();

    private final UnPeekLiveData<LinkMenu> menuStateLiveData = new UnPeekLiveData<>();

    private final UnPeekLiveData<Integer> cardStateLiveData = new UnPeekLiveData<>();

    private final UnPeekLiveData<Integer> resetStateLiveData = new UnPeekLiveData<>();

    private PreviewLiveDataManager() {

    }

    public static UnPeekLiveData<Integer> CardStateLiveData() {
        return getInstance().cardStateLiveData;
    }

    public static UnPeekLiveData<List<LinkMenu>> MenuListStateLiveData() {
        return getInstance().menuListStateLiveData;
    }

    public static UnPeekLiveData<LinkMenu> MenuStateLiveData() {
        return getInstance().menuStateLiveData;
    }

    public static UnPeekLiveData<Integer> ResetStateLiveData() {
        return getInstance().resetStateLiveData;
    }

    public static UnPeekLiveData<WorkMode> WorkModeStateLiveData() {
        return getInstance().workModeStateLiveData;
    }

    /**
     * clean goes through getInstance, so calling it before any accessor creates the manager first.
     */
    public static void clean() {
        getInstance().menuListStateLiveData.clean();
        getInstance().workModeStateLiveData.clean();
        getInstance().menuStateLiveData.clean();
        getInstance().cardStateLiveData.clean();
        getInstance().resetStateLiveData.clean();
    }

    /**
     * The second null check runs under the class lock, so concurrent first calls create only one
     * manager. The volatile field makes the assignment visible to other threads.
     */
    private static PreviewLiveDataManager getInstance() {
        if (instance == null) {
            synchronized (PreviewLiveDataManager.class) {
                if (instance == null) {
                    instance = new PreviewLiveDataManager();
                    //some menu state value is null,but also need call sticky
                    instance.menuStateLiveData.isAllowNullValue = true;
                }
            }
        }
        return instance;
    }
}
