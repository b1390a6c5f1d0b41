-- A tiny game: it answers the app's system events and quits once it has started.
local misc = require "plugin.nativemisc"

Runtime = {}

function Runtime:dispatchEvent(event)
	print("event: " .. event.name .. " " .. tostring(event.type))
	if event.type == "applicationStart" then
		print("running on " .. misc.getDeviceModel() .. ", API " .. misc.getAndroidApiLevel())
		love.event.quit()
	end
end

function love.update(dt)
	_flushNativeCallbacks()
end
