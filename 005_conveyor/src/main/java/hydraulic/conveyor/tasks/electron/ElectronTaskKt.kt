package hydraulic.conveyor.tasks.electron
